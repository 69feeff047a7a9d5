package com.valnenor.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

import com.valnenor.app.data.Repo

/** Shows a toast on the main thread, whichever thread the caller's coroutine resumed on. */
internal fun showToast(ctx: Context, msg: String, length: Int = Toast.LENGTH_SHORT) =
    ContextCompat.getMainExecutor(ctx).execute { Toast.makeText(ctx, msg, length).show() }

/** Shows a short toast with the failure text. */
internal fun showFailure(ctx: Context, msg: String) = showToast(ctx, msg)

/**
 * Fetches the bill in the shop's WhatsApp format, saves it to Downloads and opens the WhatsApp
 * chat at [num] (digits as cleanMobile returns them); the user attaches the PDF from Recent.
 */
internal suspend fun sendBillWhatsApp(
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
    else showToast(ctx, "PDF saved to Downloads — attach it from Recent", Toast.LENGTH_LONG)
}
