package com.valnenor.app.data

/**
 * Name and amount of a category charge, for adding and editing alike.
 */
data class CategoryChargeRequest(val chargeName: String, val amount: Double)
