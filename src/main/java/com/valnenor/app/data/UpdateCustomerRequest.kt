package com.valnenor.app.data

/**
 * name and mobile are required; email and gstin default to null when omitted.
 */
data class UpdateCustomerRequest(
    val name: String,
    val mobile: String,
    val email: String? = null,
    val gstin: String? = null
)
