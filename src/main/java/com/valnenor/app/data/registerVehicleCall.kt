/*
 * Passes an already built RegisterVehicleRequest straight to Network.api.registerVehicle.
 */
package com.valnenor.app.data

suspend fun registerVehicleCall(req: RegisterVehicleRequest) =
    Network.api.registerVehicle(req)
