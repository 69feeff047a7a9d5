/*
 * Shows one bill fetched through Repo by id: its lines and totals, vehicle and customer, the wheel
 * alignment readings before and after, and either the cancellation details or controls to change
 * the settlement method and cancel. All screen state lives in remembered Compose variables inside
 * BillDetailScreen. load() fills the bill, while setMethod() and the cancel dialog call Repo and
 * then either reload or pop the back stack. Alignment readings arrive as JSON strings, are parsed
 * with one shared Gson on each composition and are drawn as a wheel-by-angle grid.
 */
package com.valnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.gson.Gson
import com.valnenor.app.R
import com.valnenor.app.data.BillDetail
import com.valnenor.app.data.Repo
import com.valnenor.app.data.WheelAlignmentReadings
import com.valnenor.app.data.WheelMeasurement
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One Gson instance serves every parseReadings call instead of a new one being built per parse.
 */
private val gson = Gson()

/**
 * Bill detail: bill header, settlement method, alignment before/after readings, cancel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BillDetailScreen(nav: NavController, billId: Int) {
    // The scope is tied to this composable, so coroutines started by load, setMethod and the
    // cancel dialog are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null until a load succeeds. A null bill with loading false is what shows the error
    // text.
    var bill by remember { mutableStateOf<BillDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var showCancel by remember { mutableStateOf(false) }
    // Set when UPI is picked for a bill with a positive total, so the QR dialog appears before
    // anything is saved.
    var showUpiSheet by remember { mutableStateOf(false) }

    // Sets loading, so every reload (including one after a method change) briefly swaps the bill
    // for the spinner.
    fun load() {
        loading = true
        scope.launch {
            val r = Repo.billDetail(billId)
            loading = false
            // When a reload fails the previous bill stays in place, so the error text is only
            // visible while no bill has ever loaded.
            if (r.success) bill = r.data else error = r.error ?: "Bill not found."
        }
    }

    // Sends the chip's label ("Cash", "UPI" or "Card") as the method. On success it reloads, so
    // the selected chip and the Settled/Pending label come from the server rather than from local
    // state.
    fun setMethod(m: String) {
        busy = true
        scope.launch {
            val r = Repo.changePayment(billId, m)
            busy = false
            if (r.success) load() else error = r.error
        }
    }

    // Keyed on billId, so the fetch runs once on entry and again only if the screen is recomposed
    // with a different id.
    LaunchedEffect(billId) { load() }

    Scaffold(topBar = {
        TopAppBar(title = {
            Text(bill?.let { "Bill #${it.billNumber}" } ?: "Bill")
        }, navigationIcon = { BackNavIcon(nav) })
    }) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Branch order matters: loading wins first, then a missing bill, so the last branch
            // can rely on bill being non-null.
            when {
                loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                bill == null -> Text(error ?: "Bill not found.", Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.error)
                else -> {
                    // Copying into a local val gives one non-null snapshot for this composition;
                    // the branch above ensures !! cannot throw here.
                    val b = bill!!
                    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
                        // ── Vehicle identity (plate, make/model, category) ─────────
                        b.vehicle?.let { v ->
                            Text(v.licensePlate ?: "", fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleLarge,
                                color = MaterialTheme.colorScheme.primary)
                            // listOfNotNull drops missing parts, so a null model gives "make ·
                            // category" with no doubled separator.
                            Text(
                                text = listOfNotNull(v.make, v.model, v.categoryName).joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        b.customer?.let {
                            Text(listOfNotNull(it.name, it.mobile).joinToString(" · "))
                            // isNullOrBlank hides the GSTIN line both for null and for
                            // whitespace-only values.
                            if (!it.gstin.isNullOrBlank()) {
                                Text(
                                    "GSTIN: ${it.gstin}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        Card(Modifier.fillMaxWidth()) { BillDetailCardContent(b) }
                        Spacer(Modifier.height(12.dp))
                        // The plate falls back to an empty string and the mobile may be null when
                        // passed on.
                        BillActions(billId, b.billNumber, b.vehicle?.licensePlate ?: "", b.grandTotal, b.customer?.mobile)
                        // AlignmentCard adds its own leading spacer and draws nothing when neither
                        // side has readings.
                        AlignmentCard(b.alignmentReadingsBefore, b.alignmentReadingsAfter)
                        Spacer(Modifier.height(16.dp))
                        // A cancelled bill shows only the reason card; the method chips and the
                        // cancel button are not offered.
                        if (b.isCancelled) {
                            Card(
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.errorContainer,
                                ),
                            ) {
                                CancelledCardContent(b)
                            }
                        } else {
                            // Payment method (change is allowed even once settled).
                            val methods = listOf("Cash", "UPI", "Card")
                            // isPaid only changes this label; the chips stay clickable whether or
                            // not the bill is settled.
                            Text(
                                "Payment Method  ·  ${if (b.isPaid) "Settled" else "Pending"}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelLarge,
                            )
                            Spacer(Modifier.height(6.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Selection compares ignoring case, so a stored "upi" still
                                // highlights the UPI chip. UPI with a positive total only opens
                                // the QR dialog, and the method is saved from its onPaid callback;
                                // Cash, Card, or UPI on a zero or negative total saves at once.
                                methods.forEach { m ->
                                    FilterChip(
                                        selected = b.settlementMethod.equals(m, ignoreCase = true),
                                        onClick = {
                                            if (m == "UPI" && b.grandTotal > 0) showUpiSheet = true
                                            else setMethod(m)
                                        },
                                        label = { Text(m) },
                                    )
                                }
                            }

                            Spacer(Modifier.height(16.dp))
                            // Only opens CancelDialog; the cancel request is sent from the
                            // dialog's confirm callback.
                            OutlinedButton(
                                onClick = { showCancel = true },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = MaterialTheme.colorScheme.error,
                                )
                            ) {
                                Icon(
                                    painterResource(R.drawable.ic_trash),
                                    null, Modifier.size(14.dp))
                                Spacer(Modifier.width(6.dp)); Text("Return / Cancel Bill")
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirm closes the dialog first and passes the typed reason, which may be empty, straight to
    // Repo.cancel.
    if (showCancel) CancelDialog({ showCancel = false }) { reason ->
        showCancel = false; busy = true
        // Main: the screen is left from the UI thread whichever thread the call resumes on.
        scope.launch(Dispatchers.Main.immediate) {
            val r = Repo.cancel(billId, reason)
            // On success the screen pops back instead of reloading. On failure busy is cleared and
            // the error is kept.
            if (r.success) nav.popBackStack() else { error = r.error; busy = false }
        }
    }

    // bill?.let keeps the dialog from opening without a loaded bill. The note is "Bill " plus the
    // plate, or "Tyre service" when there is no vehicle or plate.
    if (showUpiSheet) bill?.let { b ->
        UpiQrDialog(
            amount = b.grandTotal,
            note = b.vehicle?.licensePlate?.let { "Bill $it" } ?: "Tyre service",
            onPaid = {
                showUpiSheet = false
                setMethod("UPI")
            },
            onDismiss = { showUpiSheet = false },
        )
    }
}

/** The bill's lines, then subtotal, tax, discount and grand total, technician and date. */
@Composable
private fun BillDetailCardContent(b: BillDetail) {
    Column(Modifier.padding(14.dp)) {
        // Each line's amount is shown as the server gives it and is not recomputed from quantity
        // times unit price.
        b.items.forEach { line ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(line.itemName, fontWeight = FontWeight.Medium)
                    Text("${line.quantity} × ${money(line.unitPrice)}", style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(money(line.amount))
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        TotalRow("Subtotal", b.subTotal)
        // Tax and discount rows are shown only when the bill has them.
        if (b.taxAmount != 0.0) TotalRow("Tax", b.taxAmount)
        // The discount is stored positive and shown negated, e.g. 50.0 appears as "₹-50.00"; a
        // zero tax or discount skips its row entirely.
        if (b.discountAmount != 0.0) TotalRow("Discount", -b.discountAmount)
        TotalRow("Grand Total", b.grandTotal, bold = true)
        Spacer(Modifier.height(8.dp))
        // The wire date is "yyyy-MM-dd'T'HH:mm:ss"; the T is shown as a space.
        Text(listOfNotNull(b.technicianName?.let { "Technician: $it" }, b.billDate?.replace('T', ' '))
            .joinToString(" · "), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The label takes all remaining width, which pushes every value to the right edge so the amounts
 * line up; bold is used only for the grand total.
 */
@Composable
private fun TotalRow(label: String, value: Double, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), fontWeight = if (bold) FontWeight.Bold else null)
        Text(money(value), fontWeight = if (bold) FontWeight.Bold else null)
    }
}

// Two decimals with a dot whatever the locale, e.g. 1250.5 shows as "₹1250.50".
internal fun money(d: Double) = "₹" + String.format(Locale.US, "%.2f", d)

/** Why the bill was cancelled and who cancelled it. */
@Composable
private fun CancelledCardContent(b: BillDetail) {
    Column(Modifier.fillMaxWidth().padding(14.dp)) {
        Text("Cancelled", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onErrorContainer)
        // ifBlank turns an empty or whitespace reason into null, so it falls back to the dash just
        // as a missing reason does.
        Text("Reason: ${b.cancelReason?.ifBlank { null } ?: "—"}", color = MaterialTheme.colorScheme.onErrorContainer)
        b.cancelledByName?.let {
            Text("By $it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onErrorContainer)
        }
    }
}

/**
 * The reason text is remembered inside the dialog, so it starts empty each time the dialog opens.
 * Confirm does not require it to be filled in.
 */
@Composable
private fun CancelDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var reason by remember { mutableStateOf("") }
    AlertDialog(onDismiss, confirmButton = {
        TextButton({ onConfirm(reason) },
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("Confirm") }
    }, dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text("Cancel Bill") },
        text = { Column {
            Text("This voids the bill and cannot be undone.", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), label = { Text("Reason") })
        } }
    )
}

// ── Alignment readings ──────

private fun parseReadings(json: String?): WheelAlignmentReadings? = try {
    // Null or blank input gives null, and so does any exception, including malformed JSON, so a
    // bad stored value hides the card rather than failing the screen.
    if (json.isNullOrBlank()) null else gson.fromJson(json, WheelAlignmentReadings::class.java)
} catch (_: Exception) { null }

/**
 * Whole numbers lose their ".0": 2.0 gives "2", while 1.25 stays "1.25".
 */
private fun fnum(d: Double?): String? {
    if (d == null) return null
    return if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()
}

/** "before → after" inline, or whichever side is present. */
private fun pair(b: Double?, a: Double?): String {
    // Before 0.5 and after 0.0 give "0.5 → 0"; only an after of -0.1 gives "-0.1"; neither side
    // gives a dash.
    val bs = fnum(b); val afs = fnum(a)
    return when {
        bs != null && afs != null -> "$bs → $afs"
        afs != null -> afs
        bs != null -> bs
        else -> "—"
    }
}

@Composable
private fun AlignmentCard(beforeJson: String?, afterJson: String?) {
    val before = parseReadings(beforeJson)
    val after = parseReadings(afterJson)
    // Both sides are checked, so a card with only after readings still shows.
    if (!hasData(before) && !hasData(after)) return   // no alignment recorded → hide

    Spacer(Modifier.height(16.dp))
    Text("ALIGNMENT READINGS  (before → after)", color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium)
    Spacer(Modifier.height(6.dp))
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Matches the 34 dp width of the position label below, so each header sits over
                // its column.
                Spacer(Modifier.width(34.dp))
                listOf("Camber", "Caster", "Toe").forEach {
                    Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
            // Each row pulls the same wheel from both readings; a wheel missing on one side just
            // shows the other side's value.
            listOf("FL", "FR", "RL", "RR").forEach { pos ->
                val b = wheel(before, pos); val a = wheel(after, pos)
                Row(verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(pos, Modifier.width(34.dp), fontWeight = FontWeight.SemiBold)
                    Text(pair(b?.camber, a?.camber), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    Text(pair(b?.caster, a?.caster), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    Text(pair(b?.toe, a?.toe), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * True if any wheel has any of the three angles. A parsed object whose wheels are all null or
 * all-null counts as empty.
 */
private fun hasData(r: WheelAlignmentReadings?): Boolean =
    r != null && r.run { listOf(FL, FR, RL, RR).any { it?.camber != null || it?.caster != null || it?.toe != null } }

/**
 * Any name other than FL, FR or RL maps to RR; AlignmentCard passes only these four names.
 */
private fun wheel(r: WheelAlignmentReadings?, pos: String): WheelMeasurement? =
    when (pos) { "FL" -> r?.FL; "FR" -> r?.FR; "RL" -> r?.RL; else -> r?.RR }
