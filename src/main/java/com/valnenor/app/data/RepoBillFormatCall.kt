package com.valnenor.app.data

/** The bill-number format. */
suspend fun billFormatCall() = Network.api.billFormat()
