package com.valnenor.app.data

/**
 * A customer of the customer list, with the vehicles on record.
 */
data class CustomerWithVehicles(
    val id: Int = 0,
    val name: String = "",
    val mobile: String = "",
    val email: String? = null,
    val gstin: String? = null,
    val vehicles: List<BillVehicleInfo> = emptyList()
)
