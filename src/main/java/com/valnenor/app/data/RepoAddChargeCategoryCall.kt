package com.valnenor.app.data

/** Adds a charge to the category with [catId]. */
suspend fun addChargeCategoryCall(catId: Int, name: String, amount: Double) =
    Network.api.addCharge(catId, CategoryChargeRequest(name, amount))
