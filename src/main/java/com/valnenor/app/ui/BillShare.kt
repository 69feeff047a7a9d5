/*
 * Provides the Download PDF, Print and WhatsApp actions for one bill, and saves PDF bytes into the
 * public Downloads folder. BillActions fetches document bytes through Repo inside a coroutine,
 * then hands them to a save, print or share step chosen by the button tapped. One busy flag is
 * shared by all three actions: it disables every button while a fetch is running and is cleared on
 * each finishing path. The WhatsApp path opens WaNumberDialog first and only fetches once a number
 * is sent. savePdfToDownloads takes a direct file write below Android Q and a MediaStore insert
 * from Q on.
 */
package com.valnenor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valnenor.app.R
import com.valnenor.app.core.PdfPrint
import com.valnenor.app.core.Prefs
import com.valnenor.app.core.ThermalPrint
import com.valnenor.app.data.Repo
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

// ───────────────────────────────────────────────────────────────────────────
// Bill actions: Download PDF · Print · WhatsApp.
// Fetch the document bytes from the backend, then save, print or share them.
// ───────────────────────────────────────────────────────────────────────────

private val WaGreen = Color(0xFF25D366)

/**
 * Draws the three bill actions in compact or full layout. The remembered states live across
 * recompositions, but because remember has no key, a later change to defaultMobile does not reach
 * waMobile once it is set.
 */
@Composable
fun BillActions(
    billId: Int,
    billNumber: Int,
    plate: String,
    total: Double,
    /** Pre-known client mobile. null → loaded on demand. */
    defaultMobile: String? = null,
    /** Render as a compact icon strip (for inline list rows) instead of the big toolbar. */
    compact: Boolean = false,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as the MutableState object as well as the delegated var below, so the WhatsApp send
    // step can be given the same flag the buttons read.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var showWa by remember { mutableStateOf(false) }
    // Dialog target number — pre-filled to the client's stored mobile; editable.
    var waMobile by remember { mutableStateOf(defaultMobile ?: "") }
    // A blank plate falls back to "Bill", so plate "" with billNumber 42 gives "Bill-42.pdf", and
    // "KA01AB1234" with 42 gives "KA01AB1234-42.pdf".
    val fileName = "${plate.ifBlank { "Bill" }}-$billNumber.pdf"

    fun fail(msg: String) = showFailure(ctx, msg)

    // Sets busy before launching so a second tap cannot start another fetch. Busy is cleared as
    // soon as the bytes arrive (or fail), before the save runs.
    fun downloadPdf() {
        busy = true
        scope.launch {
            val pdf = Repo.billPdfBytes(billId, intent = "print")
            busy = false
            if (pdf == null) return@launch fail("Could not prepare the PDF.")
            if (savePdfToDownloads(ctx, pdf, fileName)) {
                showToast(ctx, "Saved to Downloads")
            } else fail("Could not save the PDF.")
        }
    }

    fun doPrint() {
        busy = true
        scope.launch {
            // The transport is checked before the mode, so agent transport wins for every mode and
            // the a5 and thermal branches below run only for other transports.
            val mode = Prefs.printMode

            // Agent transport: fetch the document for the chosen format and send it
            // to the print agent. Thermal mode prints the compact receipt (not the A5).
            if (Prefs.printTransport == "agent") {
                // Mode "a5" sends the full bill PDF. Any other mode sends the receipt PDF at the
                // width ThermalPrint derives from that mode.
                val pdf = if (mode == "a5") Repo.billPdfBytes(billId, intent = "print")
                          else Repo.receiptPdfBytes(billId, widthMm = ThermalPrint.widthMm(mode))
                // Busy must be cleared before each early return, or all three buttons would stay
                // disabled.
                if (pdf == null) { busy = false; return@launch fail("Could not prepare the document.") }
                // The agent send runs on the IO dispatcher. A null result means success, and any
                // other value is the message shown to the user.
                val err = withContext(Dispatchers.IO) { printAgentReceipt(ctx, pdf, mode) }
                busy = false
                if (err == null) showToast(ctx, "Sent to printer")
                else fail(err)
                return@launch
            }

            if (mode == "a5") {
                val pdf = Repo.billPdfBytes(billId, intent = "print")
                // Busy is cleared before the PDF is handed to PdfPrint, so the buttons are enabled
                // again while printing goes on.
                busy = false
                if (pdf == null) return@launch fail("Could not prepare the PDF.")
                PdfPrint.printPdf(ctx, pdf, "Bill-$billNumber")
            } else {
                // Thermal: fetch the printer-sized receipt at the preset width.
                val pdf = Repo.receiptPdfBytes(billId, widthMm = ThermalPrint.widthMm(mode))
                if (pdf == null) { busy = false; return@launch fail("Could not prepare the receipt.") }
                // Uses the same convention as the agent path: null is success, and a string is the
                // failure message.
                val err = printThermalReceipt(ctx, pdf)
                busy = false
                if (err == null) showToast(ctx, "Printed")
                else fail(err)
            }
        }
    }

    fun openWa() {
        // Pre-fill the stored client mobile; fall back to a fresh fetch if we
        // don't already have one. (Common case: mobile is known → no network.)
        if (waMobile.isBlank() && defaultMobile == null) {
            scope.launch {
                val r = Repo.billDetail(billId)
                // A missing response, customer or mobile all collapse to "", and the dialog still
                // opens.
                waMobile = r.data?.customer?.mobile.orEmpty()
                showWa = true
            }
        } else showWa = true
    }

    if (compact) {
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            IconButton({ downloadPdf() }, Modifier.size(38.dp), enabled = !busy) {
                Icon(Icons.Filled.PictureAsPdf, "PDF", Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton({ doPrint() }, Modifier.size(38.dp), enabled = !busy) {
                Icon(Icons.Filled.Print, "Print", Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton({ openWa() }, Modifier.size(38.dp), enabled = !busy) {
                Icon(painterResource(R.drawable.ic_whatsapp), "WhatsApp", Modifier.size(18.dp), tint = WaGreen)
            }
        }
    } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically) {
            IconButton({ downloadPdf() }, enabled = !busy) {
                Icon(Icons.Filled.PictureAsPdf, "PDF", Modifier.size(26.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton({ doPrint() }, enabled = !busy) {
                Icon(Icons.Filled.Print, "Print", Modifier.size(26.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton({ openWa() }, enabled = !busy) {
                // Only the full layout shows the spinner, and it appears while any of the three
                // actions is busy, not just WhatsApp.
                if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = WaGreen)
                else Icon(painterResource(R.drawable.ic_whatsapp), "WhatsApp", Modifier.size(26.dp), tint = WaGreen)
            }
        }
    }

    // WhatsApp number dialog — pre-filled, editable, confirmable.
    if (showWa) {
        // The dialog is composed only while showWa is true, so each opening seeds its text field
        // from the current waMobile.
        WaNumberDialog(
            mobile = waMobile, billNumber = billNumber, plate = plate, total = total,
            onDismiss = { showWa = false },
            onSend = { num ->
                showWa = false
                busy = true
                scope.launch {
                    // The number is checked again before the PDF fetch; an invalid number shows a
                    // toast and nothing is fetched or opened.
                    val number = cleanMobile(num) ?: run { busy = false; return@launch fail("Enter a valid mobile number.") }
                    // Pre-fetch the WhatsApp-format PDF (downloads to Downloads) then open WhatsApp
                    // straight at this number — user picks the PDF from Recent.
                    sendBillWhatsApp(billId, ctx, fileName, number, busyState)
                }
            },
        )
    }
}

// WhatsApp → open a chat URL for the number. Returns false if no app can open it.
fun openWhatsAppChat(ctx: Context, number: String): Boolean {
    // The number is put into the path exactly as given, so it must already be in the digits-only
    // form the chat link expects.
    val url = "https://wa.me/$number"
    return try {
        // If no installed app handles the view intent, the exception is caught and false is
        // returned, which lets the caller report it.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (_: Exception) { false }
}

@Composable
private fun WaNumberDialog(
    mobile: String, billNumber: Int, plate: String, total: Double,
    onDismiss: () -> Unit, onSend: (String) -> Unit,
) {
    // Local copies let edits and errors stay inside the dialog until Send. Cancel drops them, and
    // the next opening starts again from the mobile passed in.
    val num = remember { mutableStateOf(mobile) }
    val err = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Sends the cleaned number (91 prefixed to 10 digits); fewer than 10 digits shows the error.
            TextButton(onClick = WaNumberSubmit(onSend, num, err)) { Text("Send") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Send via WhatsApp") },
        text = {
            Column {
                Text("Bill #$billNumber · $plate")
                // toInt truncates toward zero, so a total of 1499.99 shows as ₹1499.
                Text("Amount: ₹${total.toInt()}", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = num.value, onValueChange = WaNumberInput(num, err),
                    label = { Text("WhatsApp number") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                err.value?.let { Spacer(Modifier.height(6.dp)); Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                Spacer(Modifier.height(6.dp))
                Text("PDF saved to Downloads — attach it from Recent once the chat opens.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}

/** Save the bill PDF into public Downloads so any app (WhatsApp, Files…) can read it. */
fun savePdfToDownloads(ctx: Context, pdf: ByteArray, fileName: String): Boolean {
    return try {
        // Below Q the file is written straight into the public Downloads directory. writeBytes
        // replaces any existing file of the same name.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            val dir = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS)
            if (!dir.exists()) dir.mkdirs()
            java.io.File(dir, fileName).writeBytes(pdf); true
        } else {
            val cv = android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                // While IS_PENDING is 1 the entry is hidden from other apps, so they never see a
                // half-written PDF.
                put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val resolver = ctx.contentResolver
            val uri = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                ?: return false
            // The use block closes the stream even if write throws. A null stream returns false,
            // and the pending entry is not updated.
            resolver.openOutputStream(uri)?.use { it.write(pdf) } ?: return false
            // The same ContentValues is cleared and reused, so the update changes only the pending
            // flag and publishes the finished file.
            cv.clear(); cv.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(uri, cv, null, null)
            true
        }
    } catch (_: Exception) { false }
}
