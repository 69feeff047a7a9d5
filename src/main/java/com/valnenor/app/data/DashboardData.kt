package com.valnenor.app.data

/**
 * Today's non-cancelled bills and all unpaid non-cancelled bills: counts and sums of grand totals.
 */
data class DashboardData(
    val todayCount: Int = 0,
    val todayTotal: Double = 0.0,
    val pendingCount: Int = 0,
    val pendingTotal: Double = 0.0
)
