package com.valnenor.app.data

/**
 * Figures of a period: non-cancelled bills' count and grand total, split into paid and pending,
 * plus the count of cancelled bills.
 */
data class MisReport(
    val billCount: Int = 0,
    val grandTotal: Double = 0.0,
    val paidTotal: Double = 0.0,
    val pendingTotal: Double = 0.0,
    val cancelledCount: Int = 0
)
