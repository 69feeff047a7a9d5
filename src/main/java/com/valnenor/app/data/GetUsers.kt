/*
 * Fetches the list of UserItem entries as an unparsed Retrofit response.
 */
package com.valnenor.app.data

import retrofit2.Response

suspend fun getUsers(): Response<ApiResult<List<UserItem>>> = Network.api.getUsers()
