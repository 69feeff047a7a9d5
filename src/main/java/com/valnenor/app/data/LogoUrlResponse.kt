package com.valnenor.app.data

/**
 * Absolute URL of the shop logo; null or blank means no logo.
 */
data class LogoUrlResponse(val logoUrl: String? = null)
