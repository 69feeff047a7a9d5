/*
 * Suspending pass-through to Network.api.masters() that must be called from a coroutine.
 */
package com.valnenor.app.data

suspend fun mastersCall() =
    Network.api.masters()
