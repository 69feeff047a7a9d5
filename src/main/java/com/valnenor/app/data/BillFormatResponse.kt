/*
 * Carries two bill format names, one for WhatsApp, each defaulting to "buddy".
 */
package com.valnenor.app.data

data class BillFormatResponse(
    val billFormat: String = "buddy",
    val whatsAppBillFormat: String = "buddy"
)
