package com.valnenor.app.data

/**
 * Every contact field is nullable with a null default, so a partial profile still builds. Only
 * gstType and gstRate have real defaults, "NA" and 18.0.
 */
data class ShopProfile(
    val shopName: String? = null, val ownerName: String? = null, val mobile: String? = null,
    val email: String? = null, val address: String? = null, val district: String? = null,
    val state: String? = null, val pincode: String? = null, val upiVpa: String? = null,
    val gstin: String? = null, val gstType: String = "NA", val gstRate: Double = 18.0,
)
