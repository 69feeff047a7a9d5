package com.valnenor.app.data

/**
 * mpinConfigured reports whether this user has an MPIN set.
 */
data class UserItem(val id: Int, val name: String, val mpinConfigured: Boolean)
