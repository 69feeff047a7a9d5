/*
 * Wraps userId and pin in a LoginRequest with the fixed client value "android-native".
 */
package com.valnenor.app.data

suspend fun loginCall(userId: Int, pin: String) =
    Network.api.login(LoginRequest(userId, pin, "android-native"))
