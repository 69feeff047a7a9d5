/*
 * Fetches customers with their vehicles; success and body checks are left to callers.
 */
package com.valnenor.app.data

import retrofit2.Response

suspend fun customers(): Response<ApiResult<List<CustomerWithVehicles>>> = Network.api.customers()
