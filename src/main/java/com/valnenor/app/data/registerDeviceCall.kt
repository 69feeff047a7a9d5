/*
 * Wraps the token string in a RegisterDeviceRequest and passes it to Network.api.registerDevice.
 */
package com.valnenor.app.data

suspend fun registerDeviceCall(token: String) =
    Network.api.registerDevice(RegisterDeviceRequest(token))
