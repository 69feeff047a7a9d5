package com.valnenor.app.data

/**
 * Every field has a default, so an instance can be built with no arguments; a zero vehicleId or
 * categoryId then stands in for a missing value.
 */
data class VehicleSearchItem(
    val vehicleId: Int = 0,
    val licensePlate: String? = null,
    val make: String? = null,
    val model: String? = null,
    val categoryId: Int = 0,
    val categoryName: String? = null,
    val customerName: String? = null,
    val customerMobile: String? = null,
)
