package com.valnenor.app.data

/**
 * Carries only name and rate; id, isActive and charges are not sent.
 */
data class VehicleCategoryRequest(val categoryName: String, val alignmentRate: Double)
