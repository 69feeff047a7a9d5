package com.valnenor.app.data

/**
 * A null WhatsAppBillFormat leaves that format unset, while BillFormat must always be given.
 */
data class SetBillFormatRequest(val BillFormat: String, val WhatsAppBillFormat: String? = null)
