package com.valnenor.app.data

/** The bill formats for print and for WhatsApp. */
suspend fun billFormatCall() = Network.api.billFormat()
