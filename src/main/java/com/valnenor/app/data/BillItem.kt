package com.valnenor.app.data

/**
 * One line of a bill; amount is quantity times unitPrice.
 */
data class BillItem(
    val itemName: String = "",
    val quantity: Int = 1,
    val unitPrice: Double = 0.0,
    val amount: Double = 0.0
)
