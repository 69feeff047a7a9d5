package com.valnenor.app.data

/**
 * A new vehicle with its category and owner.
 */
data class RegisterVehicleRequest(
    val licensePlate: String,
    val make: String,
    val model: String,
    val categoryId: Int,
    val customerName: String,
    val customerMobile: String
)
