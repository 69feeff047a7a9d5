/*
 * Sends a user's pin for MPIN setup, always adding the fixed value "android-native" as the third
 * request field.
 */
package com.valnenor.app.data

import retrofit2.Response

/**
 * Returns the Retrofit Response as it is, so callers must check its status and body themselves.
 */
suspend fun Repo.setupMpin(userId: Int, pin: String): Response<ApiResult<Unit>> =
        Network.api.setupMpin(SetupMpinRequest(userId, pin, "android-native"))
