package com.valnenor.app.data

/**
 * Common response envelope; Data and Error stay null when absent, and Success defaults to false
 * unless the body says otherwise.
 */
data class ApiResult<T>(val Success: Boolean = false, val Data: T? = null, val Error: String? = null)
