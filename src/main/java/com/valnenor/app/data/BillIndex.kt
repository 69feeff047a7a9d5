/*
 * Summarizes bill counts and totals for today, yesterday, this month and cancelled bills,
 * alongside per-month groups; unset numbers default to zero.
 */
package com.valnenor.app.data

data class BillIndex(
    val todayCount: Int = 0,
    val todayTotal: Double = 0.0,
    val yesterdayCount: Int = 0,
    val yesterdayTotal: Double = 0.0,
    val thisMonthCount: Int = 0,
    val thisMonthTotal: Double = 0.0,
    val months: List<BillMonthGroup> = emptyList(),
    val cancelledCount: Int = 0,
    val cancelledTotal: Double = 0.0
)
