package com.valnenor.app.data

/** A vehicle category with its optional charges. */
data class VehicleCategory(
    val Id: Int,
    val CategoryName: String = "",
    val AlignmentRate: Double = 0.0,
    val IsActive: Boolean = true,
    val Charges: List<CategoryCharge> = emptyList()
)
