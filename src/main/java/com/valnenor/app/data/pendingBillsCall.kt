/*
 * Suspending pass-through that returns the Network.api.pendingBills() result directly.
 */
package com.valnenor.app.data

suspend fun pendingBillsCall() =
    Network.api.pendingBills()
