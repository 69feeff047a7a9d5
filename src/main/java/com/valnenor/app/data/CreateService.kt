/*
 * Passes the prepared CreateServiceRequest straight to Network.api, so callers must build it
 * themselves.
 */
package com.valnenor.app.data

import retrofit2.Response

suspend fun createService(req: CreateServiceRequest): Response<ApiResult<CreateServiceResponse>> =
    Network.api.createService(req)
