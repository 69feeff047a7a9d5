package com.valnenor.app.data

/**
 * The reason given when a bill is cancelled.
 */
data class CancelRequest(val reason: String)
