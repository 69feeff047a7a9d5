/*
 * Suspends on Network.api.vehicleRegistry with the plate as given, adding no checks or changes to
 * the result.
 */
package com.valnenor.app.data

import retrofit2.Response

suspend fun vehicleRegistryCall(plate: String): Response<ApiResult<VehicleRegistry>> =
    Network.api.vehicleRegistry(plate)
