package com.valnenor.app.data

/**
 * The bill created for a new job.
 */
data class CreateServiceResponse(val billId: Int, val billNumber: Int, val grandTotal: Double)
