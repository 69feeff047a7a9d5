package com.valnenor.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.valnenor.app.data.Repo
import com.valnenor.app.data.UpiConfig

// Build a standard UPI deep-link (the string a UPI QR encodes).
fun upiUri(vpa: String, payee: String, amount: Double, note: String): String {
    // URLEncoder does form encoding, so a space becomes '+' and other reserved characters become
    // percent escapes.
    fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
    // Locale.US keeps a dot decimal separator whatever the device locale; 49.5 becomes "49.50" and
    // 12.345 is rounded to two places.
    val amt = String.format(java.util.Locale.US, "%.2f", amount)
    // The tn parameter is added only for a non-blank note, so an empty note leaves the link ending
    // at cu=INR.
    return "upi://pay?pa=${enc(vpa)}&pn=${enc(payee)}&am=$amt&cu=INR" +
        (if (note.isNotBlank()) "&tn=${enc(note)}" else "")
}

private fun qrBitmap(content: String, size: Int = 512): Bitmap? {
    // Any exception from encoding or bitmap creation is turned into null, which makes the dialog
    // show its fallback text.
    return try {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        // Each matrix cell is copied to one pixel, black when set and white when clear, so a
        // two-colour RGB_565 bitmap is enough.
        for (x in 0 until size) for (y in 0 until size) {
            bmp.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        }
        bmp
    } catch (e: Exception) { null }
}

@Composable
fun UpiQrDialog(amount: Double, note: String, onPaid: () -> Unit, onDismiss: () -> Unit) {
    // config stays null until the fetch finishes.
    var config by remember { mutableStateOf<UpiConfig?>(null) }
    // loaded records that the fetch ended even when it returned no data, which separates the
    // spinner from the no-UPI message.
    var loaded by remember { mutableStateOf(false) }
    // Keyed on Unit, the fetch runs once when the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val upi = Repo.getUpi()
        config = upi.data
        loaded = true
    }
    // Copying the state into a local val lets the checks below smart-cast cfg.vpa to non-null.
    val cfg = config

    // The QR is rebuilt only when cfg changes; a config that is not configured or has a blank VPA
    // yields null.
    val bitmap = remember(cfg) {
        if (cfg?.configured == true && !cfg.vpa.isNullOrBlank())
            qrBitmap(upiUri(cfg.vpa, cfg.payeeName ?: "Shop", amount, note))?.asImageBitmap()
        else null
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Pay by UPI  ·  ${money(amount)}", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally) {
                if (!loaded) {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else if (bitmap != null) {
                    Surface(shape = MaterialTheme.shapes.medium, color = Color.White) {
                        Image(
                            bitmap = bitmap, contentDescription = "UPI QR code",
                            modifier = Modifier.size(220.dp).padding(10.dp),
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(config?.vpa ?: "", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    Text("Scan & pay in any UPI app, then tap Mark as Paid.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // Reached after loading whenever no bitmap exists, whether the UPI ID is
                    // missing or QR encoding failed.
                    Text(
                        "No UPI ID set. Add one in the web app under Settings → Shop Details to show a QR. You can still mark this paid.",
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = { Button(onPaid) { Text("Mark as Paid") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}
