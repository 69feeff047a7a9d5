package com.valnenor.app.data

/**
 * found defaults to false and every other field to null.
 */
data class VehicleRegistry(
    val found: Boolean = false,
    val licensePlate: String? = null,
    val make: String? = null,
    val model: String? = null,
    val categoryName: String? = null
)
