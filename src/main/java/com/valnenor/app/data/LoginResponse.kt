package com.valnenor.app.data

/**
 * What a login hands to Prefs: the bearer token and the user's name and role ("Owner" or
 * "Technician").
 */
data class LoginResponse(val token: String, val userId: Int, val userName: String, val role: String)
