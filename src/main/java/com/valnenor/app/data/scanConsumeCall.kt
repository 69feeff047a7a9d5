/*
 * Suspending pass-through to Network.api.scanConsume() that takes no arguments.
 */
package com.valnenor.app.data

suspend fun scanConsumeCall() =
    Network.api.scanConsume()
