/*
 * Packs the five shop fields, in parameter order, into a RegisterShopRequest for
 * Network.api.register.
 */
package com.valnenor.app.data

suspend fun registerCall(shopName: String, subdomain: String, ownerName: String, mobile: String, email: String) =
    Network.api.register(RegisterShopRequest(shopName, subdomain, ownerName, mobile, email))
