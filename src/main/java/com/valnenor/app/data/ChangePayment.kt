/*
 * Sends the new payment method for an id, wrapped in SettleRequest, and returns the raw Retrofit
 * response.
 */
package com.valnenor.app.data

import retrofit2.Response

suspend fun changePayment(id: Int, method: String): Response<ApiResult<Any>> =
    Network.api.changePayment(id, SettleRequest(method))
