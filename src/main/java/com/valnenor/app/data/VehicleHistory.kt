package com.valnenor.app.data

/**
 * Only VehicleId is required; plate, make, model, category and customer may be null.
 */
data class VehicleHistory(
    val VehicleId: Int,
    val LicensePlate: String? = null,
    val Make: String? = null,
    val Model: String? = null,
    val Category: VehicleCategory? = null,
    val Customer: CustomerSummary? = null
)
