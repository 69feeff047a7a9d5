package com.valnenor.app.data

/**
 * Shop sign-up body; the subdomain becomes the shop's tenant name.
 */
data class RegisterShopRequest(
    val shopName: String,
    val subdomain: String,
    val ownerName: String,
    val mobile: String,
    val email: String
)
