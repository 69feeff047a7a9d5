/*
 * Calls the logo-delete endpoint with no arguments; it must run inside a coroutine.
 */
package com.valnenor.app.data

import retrofit2.Response

suspend fun deleteLogo(): Response<ApiResult<Any>> = Network.api.deleteLogo()
