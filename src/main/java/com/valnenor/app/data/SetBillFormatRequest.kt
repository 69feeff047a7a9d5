package com.valnenor.app.data

/**
 * A null whatsAppBillFormat leaves that format unset, while billFormat must always be given.
 */
data class SetBillFormatRequest(val billFormat: String, val whatsAppBillFormat: String? = null)
