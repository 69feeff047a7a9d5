package com.valnenor.app.data

/**
 * Every field has a default, so an instance can be built with no arguments; a zero VehicleId or
 * CategoryId then stands in for a missing value.
 */
data class VehicleSearchItem(
    val VehicleId: Int = 0,
    val LicensePlate: String? = null,
    val Make: String? = null,
    val Model: String? = null,
    val CategoryId: Int = 0,
    val CategoryName: String? = null,
    val CustomerName: String? = null,
    val CustomerMobile: String? = null,
)
