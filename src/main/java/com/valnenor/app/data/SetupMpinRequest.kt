package com.valnenor.app.data

/**
 * turnstileToken defaults to null, so callers without a challenge token may leave it out.
 */
data class SetupMpinRequest(val userId: Int, val mPin: String, val turnstileToken: String? = null)
