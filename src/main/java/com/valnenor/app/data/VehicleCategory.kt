package com.valnenor.app.data

/** A vehicle category with its optional charges. */
data class VehicleCategory(
    val id: Int,
    val categoryName: String = "",
    val alignmentRate: Double = 0.0,
    val isActive: Boolean = true,
    val charges: List<CategoryCharge> = emptyList()
)
