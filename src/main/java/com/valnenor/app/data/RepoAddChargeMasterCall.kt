package com.valnenor.app.data

/** Adds a master charge for a service type and group. */
suspend fun addChargeMasterCall(serviceType: String, group: String, name: String, amount: Double) =
    Network.api.addCharge(CreateMasterChargeRequest(serviceType, group, name, amount))
