/*
 * Suspending wrapper that returns whatever Network.api.logoUrl() returns, unchanged.
 */
package com.valnenor.app.data

suspend fun logoUrlCall() =
    Network.api.logoUrl()
