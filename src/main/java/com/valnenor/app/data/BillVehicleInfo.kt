package com.valnenor.app.data

/**
 * The vehicle a bill was made for.
 */
data class BillVehicleInfo(
    val licensePlate: String? = null,
    val make: String? = null,
    val model: String? = null,
    val categoryName: String? = null
)
