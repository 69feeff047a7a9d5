package com.valnenor.app.data

import retrofit2.Response

/**
 * The body may be null on failure, so check isSuccessful first.
 */
suspend fun getProfile(): Response<ApiResult<ShopProfile>> = Network.api.getProfile()
