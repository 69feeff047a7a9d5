package com.valnenor.app.data

/** UPI VPA + payee name. */
data class UpiConfig(
    val vpa: String? = null,
    val payeeName: String? = null,
    val configured: Boolean = false
)
