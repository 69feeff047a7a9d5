package com.valnenor.app.data

/**
 * MpinConfigured reports whether this user has an MPIN set.
 */
data class UserItem(val Id: Int, val Name: String, val MpinConfigured: Boolean)
