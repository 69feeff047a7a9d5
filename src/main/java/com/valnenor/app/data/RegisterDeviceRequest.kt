package com.valnenor.app.data

/**
 * Push token of this device, stored by the server for notifications.
 */
data class RegisterDeviceRequest(val token: String)
