package com.valnenor.app.data

/**
 * A new master charge; serviceType travels in the body because POST api/masters has no path id.
 */
data class CreateMasterChargeRequest(
    val serviceType: String,
    val group: String,
    val chargeName: String,
    val amount: Double
)
