package com.valnenor.app.data

/**
 * Only vehicleId is required; plate, make, model, category and customer may be null.
 */
data class VehicleHistory(
    val vehicleId: Int,
    val licensePlate: String? = null,
    val make: String? = null,
    val model: String? = null,
    val category: VehicleCategory? = null,
    val customer: CustomerSummary? = null
)
