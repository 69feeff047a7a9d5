package com.valnenor.app.data

/**
 * Prefilled lines for a vehicle's new job; source is "last bill" or "category".
 */
data class DefaultChargesResponse(val source: String = "", val items: List<BillItem> = emptyList())
