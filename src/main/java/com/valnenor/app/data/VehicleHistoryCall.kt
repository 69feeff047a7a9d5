/*
 * Hands the plate string directly to Network.api.vehicleHistory and returns the Retrofit response
 * as is.
 */
package com.valnenor.app.data

import retrofit2.Response

suspend fun vehicleHistoryCall(plate: String): Response<ApiResult<VehicleHistory>> =
    Network.api.vehicleHistory(plate)
