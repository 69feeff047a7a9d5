package com.valnenor.app.data

/** Cancels the entry with [id], giving a [reason]. */
suspend fun cancelCall(id: Int, reason: String) =
    Network.api.cancel(id, CancelRequest(reason))
