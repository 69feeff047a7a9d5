/*
 * Updates charge chargeId under category catId with a new name and amount.
 */
package com.valnenor.app.data

suspend fun Repo.updateCategoryCharge(catId: Int, chargeId: Int, name: String, amount: Double) = Network.api.updateCategoryCharge(catId, chargeId, CategoryChargeRequest(name, amount))
