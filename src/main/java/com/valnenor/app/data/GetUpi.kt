/*
 * Fetches UpiConfig through Network.api; it suspends, so it must run inside a coroutine.
 */
package com.valnenor.app.data

import retrofit2.Response

suspend fun getUpi(): Response<ApiResult<UpiConfig>> = Network.api.getUpi()
