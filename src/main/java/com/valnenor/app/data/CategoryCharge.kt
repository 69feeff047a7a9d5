package com.valnenor.app.data

/**
 * A charge of a vehicle category.
 */
data class CategoryCharge(val id: Int = 0, val chargeName: String = "", val amount: Double = 0.0)
