package com.valnenor.app.data

/**
 * Every contact field is nullable with a null default, so a partial profile still builds. Only
 * GstType and GstRate have real defaults, "NA" and 18.0.
 */
data class ShopProfile(
    val ShopName: String? = null, val OwnerName: String? = null, val Mobile: String? = null,
    val Email: String? = null, val Address: String? = null, val District: String? = null,
    val State: String? = null, val Pincode: String? = null, val UpiVpa: String? = null,
    val Gstin: String? = null, val GstType: String = "NA", val GstRate: Double = 18.0,
)
