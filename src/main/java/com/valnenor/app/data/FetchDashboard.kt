/*
 * Fetches DashboardData as a raw Retrofit response, so the caller handles HTTP errors.
 */
package com.valnenor.app.data

import retrofit2.Response

suspend fun dashboard(): Response<ApiResult<DashboardData>> = Network.api.dashboard()
