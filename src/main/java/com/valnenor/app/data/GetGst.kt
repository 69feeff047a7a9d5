/*
 * Fetches GstSettings; callers must check isSuccessful and the body before use.
 */
package com.valnenor.app.data

import retrofit2.Response

/**
 * Fetches the ShopProfile, returning the raw Response so the caller handles failures.
 */
suspend fun getGst(): Response<ApiResult<GstSettings>> = Network.api.getGst()
