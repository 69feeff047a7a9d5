/*
 * Deletes the category with this id and returns the unparsed Retrofit response.
 */
package com.valnenor.app.data

import retrofit2.Response

suspend fun deleteCategory(id: Int): Response<ApiResult<Any>> = Network.api.deleteCategory(id)
