package com.valnenor.app.data

/**
 * One master charge; inactive ones are listed too so they can be switched back on.
 */
data class MasterChargeItem(
    val id: Int = 0,
    val chargeName: String = "",
    val amount: Double = 0.0,
    val isActive: Boolean = true
)
