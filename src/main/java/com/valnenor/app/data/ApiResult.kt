package com.valnenor.app.data

/**
 * Common response envelope ({Success, Data, Error} on the wire); data and error stay null when
 * absent, and success defaults to false unless the body says otherwise.
 */
data class ApiResult<T>(val success: Boolean = false, val data: T? = null, val error: String? = null)
