package com.valnenor.app.data

/**
 * Id of the vehicle just registered.
 */
data class RegisterVehicleResponse(val vehicleId: Int)
