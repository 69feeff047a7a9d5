package com.valnenor.app.data

/**
 * A customer as shown on a bill or a vehicle's history.
 */
data class CustomerSummary(
    val id: Int = 0,
    val name: String? = null,
    val mobile: String? = null,
    val email: String? = null,
    val gstin: String? = null
)
