package com.valnenor.app.data

/**
 * One row of a bill list; billDate is local time "yyyy-MM-dd'T'HH:mm:ss".
 */
data class BillSummary(
    val billId: Int = 0,
    val billNumber: Int = 0,
    val billDate: String? = null,
    val grandTotal: Double = 0.0,
    val licensePlate: String? = null,
    val customerName: String? = null,
    val settlementMethod: String? = null,
    val isPaid: Boolean = false,
    val isCancelled: Boolean = false
)
