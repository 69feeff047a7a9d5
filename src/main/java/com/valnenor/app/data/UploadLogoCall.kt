/*
 * Passes the multipart part straight to Network.api.uploadLogo and returns its Retrofit response
 * unchanged.
 */
package com.valnenor.app.data

import okhttp3.MultipartBody
import retrofit2.Response

suspend fun uploadLogoCall(part: MultipartBody.Part): Response<ApiResult<LogoUrlResponse>> =
    Network.api.uploadLogo(part)
