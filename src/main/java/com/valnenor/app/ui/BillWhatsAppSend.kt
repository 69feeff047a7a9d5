package com.valnenor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.valnenor.app.data.Repo

private suspend fun sendBillWhatsApp(
    billId: Int, ctx: Context, file: String, num: String, pdfBusy: MutableState<Boolean>,
) {
    // Busy flag is cleared as soon as the PDF call returns, before any failure is shown or the
    // file is saved.
    val bytes = Repo.billPdfBytes(billId, "whatsapp")
    pdfBusy.value = false
    if (bytes == null) {
        showFailure(ctx, "Could not prepare the bill PDF.")
        return
    }
    savePdfToDownloads(ctx, bytes, file)
    // The PDF is saved first even if WhatsApp then fails to open.
    if (!openWhatsAppChat(ctx, num)) showFailure(ctx, "Couldn't open WhatsApp.")
}
