/*
 * Sets the amount and active flag for the master charge with the given id in one request.
 */
package com.valnenor.app.data

suspend fun Repo.updateMaster(id: Int, amount: Double, isActive: Boolean) = Network.api.updateMaster(id, UpdateMasterChargeRequest(amount, isActive))
