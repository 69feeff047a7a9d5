package com.valnenor.app.data

/**
 * Carries only name and rate; Id, IsActive and Charges are not sent.
 */
data class VehicleCategoryRequest(val CategoryName: String, val AlignmentRate: Double)
