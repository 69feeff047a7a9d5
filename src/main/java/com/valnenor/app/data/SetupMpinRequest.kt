package com.valnenor.app.data

/**
 * TurnstileToken defaults to null, so callers without a challenge token may leave it out.
 */
data class SetupMpinRequest(val UserId: Int, val MPin: String, val TurnstileToken: String? = null)
