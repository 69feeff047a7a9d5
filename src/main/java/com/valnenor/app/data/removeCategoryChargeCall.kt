/*
 * Forwards the category id and charge id, in that order, to Network.api.removeCategoryCharge.
 */
package com.valnenor.app.data

suspend fun removeCategoryChargeCall(catId: Int, chargeId: Int) =
    Network.api.removeCategoryCharge(catId, chargeId)
