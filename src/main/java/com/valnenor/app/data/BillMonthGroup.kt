package com.valnenor.app.data

/**
 * An earlier month in the bill index, with its label (e.g. "May 2025"), bill count and total.
 */
data class BillMonthGroup(
    val year: Int = 0,
    val month: Int = 0,
    val label: String = "",
    val count: Int = 0,
    val total: Double = 0.0
)
