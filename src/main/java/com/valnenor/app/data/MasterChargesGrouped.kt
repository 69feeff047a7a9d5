package com.valnenor.app.data

/**
 * The master charges of one service type, grouped.
 */
data class MasterChargesGrouped(
    val serviceType: String = "",
    val displayName: String = "",
    val groups: List<MasterChargeGroup> = emptyList()
)
