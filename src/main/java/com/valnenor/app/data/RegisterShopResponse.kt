package com.valnenor.app.data

/**
 * The tenant the server created; the client stores subdomain in Prefs.
 */
data class RegisterShopResponse(val subdomain: String, val shopName: String)
