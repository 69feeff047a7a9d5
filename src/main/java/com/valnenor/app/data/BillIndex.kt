package com.valnenor.app.data

/**
 * Missing counts and totals default to zero, and with no months the list is empty.
 */
data class BillIndex(
    val TodayCount: Int = 0,
    val TodayTotal: Double = 0.0,
    val YesterdayCount: Int = 0,
    val YesterdayTotal: Double = 0.0,
    val ThisMonthCount: Int = 0,
    val ThisMonthTotal: Double = 0.0,
    val Months: List<BillMonthGroup> = emptyList(),
    val CancelledCount: Int = 0,
    val CancelledTotal: Double = 0.0
)
