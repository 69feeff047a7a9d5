package com.valnenor.app.data

/**
 * The shop's GST settings, both read and written; gstType is "NA", "Composition" or "Regular".
 */
data class GstSettings(val gstin: String? = null, val gstType: String = "NA", val gstRate: Double = 18.0)
