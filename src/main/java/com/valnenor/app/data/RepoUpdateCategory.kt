/*
 * Sends the new name and rate for category id as a VehicleCategoryRequest.
 */
package com.valnenor.app.data

suspend fun Repo.updateCategory(id: Int, name: String, rate: Double) = Network.api.updateCategory(id, VehicleCategoryRequest(name, rate))
