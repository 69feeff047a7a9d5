package com.valnenor.app.data

/**
 * Name and Mobile are required; Email and Gstin default to null when omitted.
 */
data class UpdateCustomerRequest(
    val Name: String,
    val Mobile: String,
    val Email: String? = null,
    val Gstin: String? = null
)
