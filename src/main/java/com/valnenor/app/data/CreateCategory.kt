/*
 * Builds a VehicleCategoryRequest from name and rate and returns the raw Retrofit response.
 */
package com.valnenor.app.data

import retrofit2.Response

suspend fun createCategory(name: String, rate: Double): Response<ApiResult<VehicleCategory>> =
    Network.api.createCategory(VehicleCategoryRequest(name, rate))
