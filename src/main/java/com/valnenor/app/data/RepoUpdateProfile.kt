/*
 * Passes the given ShopProfile straight to Network.api.updateProfile without building a separate
 * request object.
 */
package com.valnenor.app.data

suspend fun Repo.updateProfile(p: ShopProfile) = Network.api.updateProfile(p)
