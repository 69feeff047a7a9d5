package com.valnenor.app.data

/**
 * MPIN login body; turnstileToken carries the client tag (Repo sends "android-native").
 */
data class LoginRequest(val userId: Int, val mPin: String, val turnstileToken: String? = null)
