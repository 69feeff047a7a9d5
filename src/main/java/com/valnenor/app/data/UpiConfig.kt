package com.valnenor.app.data

/** UPI VPA + payee name. */
data class UpiConfig(
    val Vpa: String? = null,
    val PayeeName: String? = null,
    val Configured: Boolean = false
)
