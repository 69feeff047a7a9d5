/*
 * Wraps the print and whatsapp format strings, in that order, in a SetBillFormatRequest for
 * Network.api.
 */
package com.valnenor.app.data

suspend fun Repo.setBillFormat(print: String, whatsapp: String) = Network.api.setBillFormat(SetBillFormatRequest(print, whatsapp))
