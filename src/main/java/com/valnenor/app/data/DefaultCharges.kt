/*
 * Fetches default charges for one vehicle id; callers check the Response themselves.
 */
package com.valnenor.app.data

import retrofit2.Response

suspend fun defaultCharges(vehicleId: Int): Response<ApiResult<DefaultChargesResponse>> = Network.api.defaultCharges(vehicleId)
