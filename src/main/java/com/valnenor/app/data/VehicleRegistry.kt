package com.valnenor.app.data

/**
 * Found defaults to false and every other field to null.
 */
data class VehicleRegistry(
    val Found: Boolean = false,
    val LicensePlate: String? = null,
    val Make: String? = null,
    val Model: String? = null,
    val CategoryName: String? = null
)
