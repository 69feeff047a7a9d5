/*
 * Admin-only settings screen built with Jetpack Compose for the shop profile, the print and
 * WhatsApp bill formats, number-plate scanning, the shop logo and the theme. All of its data lives
 * in remembered MutableState objects. A LaunchedEffect fills them from Repo once, and the screen
 * shows a spinner until that finishes. User actions write back through Repo in coroutines from the
 * screen's scope: the format and scan changes update the state first and roll it back if the
 * result fails. The single `snack` state is the shared slot for status text, and `busy` blocks the
 * logo button while a logo upload runs.
 */
package com.valnenor.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.valnenor.app.data.Repo
import com.valnenor.app.data.ShopProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each entry is (id, display name, description). The id is the value compared with the loaded
 * format strings and sent to Repo, and the list order is the row order in FormatSection.
 */
private val FORMATS = listOf(
    Triple("buddy", "Buddy (Default)", "Traditional A5 cash-bill — bordered grid, amount in words & signature."),
    Triple("classic", "Classic", "Clean, professional layout on white — ideal for most shops."),
    Triple("precision", "Precision", "Dark navy & blue accent style — bold, modern look.")
)

/**
 * Non-admins get NotAuthorizedScreen and nothing else. Admins get state that is loaded once and
 * edited through the shown sections. Writes go through saveProfile (via the form content), the
 * format setters, the scan switch and the logo picker. Each of these reports its outcome through
 * `snack`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(nav: NavController) {
    // The role check comes before the LaunchedEffect, so for a non-admin none of the Repo loading
    // calls are made.
    if (!isAdminRole()) {
        NotAuthorizedScreen(nav, "Settings")
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only one message is kept at a time: each action clears or overwrites it, and null hides the
    // text line at the top of the column.
    val snack = remember { mutableStateOf<String?>(null) }
    // Both format states stay null until loading ends. After that they hold an id, with "buddy"
    // used when Repo returns no data.
    val billFormat = remember { mutableStateOf<String?>(null) }
    val billWaFormat = remember { mutableStateOf<String?>(null) }
    val logoUrl = remember { mutableStateOf<String?>(null) }
    // Stays true until every load call in the LaunchedEffect has returned, and the spinner
    // replaces the whole form until then.
    val loading = remember { mutableStateOf(true) }
    // Set during a logo upload, which disables the upload button. It is also passed into the shop
    // form content and on to saveProfile.
    val busy = remember { mutableStateOf(false) }

    // Shop profile form state
    val shopName = remember { mutableStateOf("") }
    val ownerName = remember { mutableStateOf("") }
    val mobile = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val district = remember { mutableStateOf("") }
    val state = remember { mutableStateOf("") }
    val pincode = remember { mutableStateOf("") }
    val upi = remember { mutableStateOf("") }
    val gstin = remember { mutableStateOf("") }
    // These defaults stay in place when no profile loads. saveProfile also falls back to 18.0 when
    // the rate text does not parse.
    val gstType = remember { mutableStateOf("NA") }
    val gstRate = remember { mutableStateOf("18") }
    // Number-plate scanning toggle + scan-credit count
    val scanOn = remember { mutableStateOf(false) }
    // Filled only from scan status or scan-enable responses. It stays 0 if neither returns data.
    val scanCredits = remember { mutableStateOf(0) }

    // The Unit key makes this run once when the screen enters composition. The four Repo calls run
    // one after another, and there is no error branch: a call that returns no data just leaves the
    // defaults.
    LaunchedEffect(Unit) {
        val profileResult = Repo.getProfile()
        val profile = profileResult.data
        // With no profile, every text field stays empty and GST stays at "NA"/"18".
        if (profile != null) {
            shopName.value = profile.shopName ?: ""
            ownerName.value = profile.ownerName ?: ""
            mobile.value = profile.mobile ?: ""
            email.value = profile.email ?: ""
            address.value = profile.address ?: ""
            district.value = profile.district ?: ""
            state.value = profile.state ?: ""
            pincode.value = profile.pincode ?: ""
            upi.value = profile.upiVpa ?: ""
            gstin.value = profile.gstin ?: ""
            gstType.value = profile.gstType
            // Whole-number rates are shown without a decimal part: 18.0 % 1.0 == 0.0 gives "18",
            // while 12.5 fails the test and gives "12.5".
            gstRate.value = if (profile.gstRate % 1.0 == 0.0) profile.gstRate.toInt().toString() else profile.gstRate.toString()
        }
        val bill = Repo.billFormat()
        // Falling back to "buddy" means a radio row is always selected once loading ends, even
        // when the format call returns nothing.
        billFormat.value = bill.data?.billFormat ?: "buddy"
        billWaFormat.value = bill.data?.whatsAppBillFormat ?: "buddy"

        // Scan toggle + scan-credit balance
        val scan = Repo.scanStatus()
        val sd = scan.data
        // Without scan data the switch stays off and the credit count stays 0.
        if (sd != null) {
            scanOn.value = sd.enabled
            scanCredits.value = sd.credits
        }

        val logo = Repo.logoUrl()
        logoUrl.value = logo.data?.logoUrl
        // Set only here, after the last call, so the form never shows half-loaded values.
        loading.value = false
    }

    // GetContent passes null when the user cancels the picker, and then nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // busy is set before the coroutine starts, so the button is already disabled while the
            // file is read and uploaded.
            busy.value = true
            snack.value = null
            scope.launch {
                val bytes = withContext(Dispatchers.IO) {
                    // The read runs on the IO dispatcher. runCatching turns a thrown exception
                    // into null, and a null stream from openInputStream also yields null, so both
                    // end in the "Could not read" message.
                    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                }
                if (bytes == null) {
                    busy.value = false; snack.value = "Could not read the image."; return@launch
                }
                // The limit is 2 * 1024 * 1024 = 2,097,152 bytes, checked after the whole file has
                // been read into memory. For example, a 2,100,000-byte file is rejected.
                if (bytes.size > 2 * 1024 * 1024) {
                    busy.value = false; snack.value = "Image must be under 2 MB."; return@launch
                }
                // The extension comes from a substring match on the MIME type. "image/png" gives
                // "png", a missing type gives "image/jpeg" and "jpg", and a type such as
                // "image/heic" also gives "jpg" but is still sent as "image/heic".
                val type = context.contentResolver.getType(uri) ?: "image/jpeg"
                val ext = when {
                    type.contains("png") -> "png"
                    type.contains("webp") -> "webp"
                    type.contains("gif") -> "gif"
                    else -> "jpg"
                }
                // The upload file name is always "logo." plus the derived extension, for example
                // "logo.webp".
                val res = Repo.uploadLogo(bytes, "logo.$ext", type)
                busy.value = false
                // On failure logoUrl is left as it was and only the message changes.
                if (res.success) { logoUrl.value = res.data?.logoUrl; snack.value = "Logo updated." }
                else snack.value = res.error ?: "Upload failed."
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { p ->
        if (loading.value) {
            Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(p)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // The null check comes before the `!!` read. Both reads happen in the same
                // composition pass.
                if (snack.value != null) {
                    Text(snack.value!!, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                }

                // ============ Shop Details ============
                Text("SHOP DETAILS", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(6.dp))
                // The shop card with the GST controls (SettingsFormContent); its Save runs
                // SaveProfileAction, which hands every form field's state to saveProfile.
                Card(Modifier.fillMaxWidth()) {
                    // SettingsFormContent gets the screen's own MutableState objects, so edits in
                    // the card change this screen's state directly. Its result is then called with
                    // the Card's scope `this`.
                    SettingsFormContent(shopName, ownerName, mobile, email, address, district, state, pincode, upi, gstin, gstType, gstRate, busy, scope, snack)(this)
                }
                // The print section's handler is built by SettingsFormatSelected from both format
                // states and `snack`.
                Spacer(Modifier.height(24.dp))

                // ============ Bill format - Print ============
                FormatSection("BILL FORMAT — PRINT", billFormat.value, SettingsFormatSelected(scope, billFormat, billWaFormat, snack))
                // The WhatsApp section passes its own state first and the print state second, so
                // setWaFormat resends the current print choice unchanged.
                Spacer(Modifier.height(20.dp))
                // ============ Bill format - WhatsApp ============
                FormatSection("BILL FORMAT — WHATSAPP", billWaFormat.value) { f -> setWaFormat(scope, billWaFormat, billFormat, snack, f) }
                Spacer(Modifier.height(24.dp))
                PrintSettingsCard()
                Spacer(Modifier.height(24.dp))

                // ============ Number-plate scanning ============
                Text("NUMBER-PLATE SCANNING", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(6.dp))
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Scan bike & tractor number plates during billing.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text("Number-plate scan", fontWeight = FontWeight.SemiBold)
                                Text("Reads the plate so you only need to type it once.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                            Switch(checked = scanOn.value, onCheckedChange = { on ->
                                // optimistic UI + rollback if the server rejects
                                scanOn.value = on
                                scope.launch {
                                    // The response is applied before the failure check. When data
                                    // comes back, the server's enabled flag and credit count
                                    // replace the optimistic value.
                                    val r = Repo.scanEnable(on)
                                    r.data?.let { s -> scanOn.value = s.enabled; scanCredits.value = s.credits }
                                    // On failure the switch is forced back to the opposite of the
                                    // requested value, even if data was applied just above. For
                                    // example, turning it on and getting a failure ends with it
                                    // off.
                                    if (!r.success) { scanOn.value = !on }
                                }
                            })
                        }
                        Spacer(Modifier.height(10.dp))
                        HorizontalDivider()
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("SCAN CREDITS", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                                // The count turns the error colour at zero or below, so 0 shows "0
                                // left" in that colour.
                                Text(
                                    "${scanCredits.value} left",
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium,
                                    color = if (scanCredits.value <= 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                                )
                            }
                        }
                        Text(
                            "Purchase coming soon — you'll be debited per scan once packs are available.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))

                // ============ Logo ============
                Text("SHOP LOGO", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(6.dp))
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        // Both null and blank URLs count as "no logo": they show the placeholder
                        // text, and the button reads "Upload Logo".
                        if (!logoUrl.value.isNullOrBlank()) {
                            AsyncImage(
                                model = logoUrl.value,
                                contentDescription = "Shop logo",
                                contentScale = ContentScale.Fit,
                                modifier = Modifier.size(96.dp)
                            )
                            Spacer(Modifier.height(12.dp))
                        } else {
                            Text("No logo uploaded yet.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.height(12.dp))
                        }
                        Row {
                            Button(
                                onClick = { picker.launch("image/*") },
                                enabled = !busy.value
                            ) {
                                Icon(Icons.Filled.FileUpload, null)
                                Spacer(Modifier.width(8.dp))
                                Text(if (logoUrl.value.isNullOrBlank()) "Upload Logo" else "Replace Logo")
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "PNG or JPG, black & white works best on thermal paper. Max 2 MB.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                // ============ Theme ============
                Spacer(Modifier.height(24.dp))
                Text("APPEARANCE", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(6.dp))
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Theme", fontWeight = FontWeight.SemiBold)
                        Text(
                            "Light is active. Dark mode is coming soon.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Both theme radios are disabled and fixed, with Light always selected
                            // and Dark never. No state is read or written here.
                            RadioButton(selected = true, onClick = null, enabled = false)
                            Spacer(Modifier.width(6.dp))
                            Text("Light")
                            Spacer(Modifier.width(20.dp))
                            RadioButton(selected = false, onClick = {}, enabled = false)
                            Spacer(Modifier.width(6.dp))
                            Text("Dark", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Renders one row per FORMATS entry and marks a row selected when `selected` equals its id, so a
 * null `selected` leaves every radio off. Both the whole row and its RadioButton get handlers
 * built from `onSelect` and that row's id.
 */
@Composable
private fun FormatSection(title: String, selected: String?, onSelect: (String) -> Unit) {
    Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    Spacer(Modifier.height(6.dp))
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(0.dp)) {
            FORMATS.forEach { (id, name, desc) ->
                val sel = selected == id
                Row(
                    modifier = Modifier.fillMaxWidth().selectable(selected = sel, onClick = FormatOptionRowSelect(onSelect, id))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = sel, onClick = FormatOptionRadioSelect(onSelect, id))
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(name, fontWeight = FontWeight.SemiBold)
                        Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}


/**
 * Stateless single-line text field that fills the width. The caller owns the value and must write
 * it back in onChange, or typing has no visible effect. keyboardType only changes the soft
 * keyboard, for example KeyboardType.Phone for a mobile number.
 */
@Composable
internal fun Field(value: String, label: String, keyboardType: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
    )
}

/**
 * Checks the shop name, sets busy, then sends one ShopProfile to Repo.updateProfile in a coroutine
 * and reports the result in `snack`. Every text parameter has the same MutableState<String> type,
 * so passing them in the wrong order still compiles. The order here puts snack and busy between
 * shopName and ownerName.
 */
internal fun saveProfile(
    scope: CoroutineScope,
    shopName: MutableState<String>,
    snack: MutableState<String?>,
    busy: MutableState<Boolean>,
    ownerName: MutableState<String>,
    mobile: MutableState<String>,
    email: MutableState<String>,
    address: MutableState<String>,
    district: MutableState<String>,
    state: MutableState<String>,
    pincode: MutableState<String>,
    upi: MutableState<String>,
    gstin: MutableState<String>,
    gstType: MutableState<String>,
    gstRate: MutableState<String>,
) {
    // The blank check treats whitespace-only names as missing. It returns before busy is set, so a
    // rejected save never disables anything.
    if (shopName.value.isBlank()) { snack.value = "Shop name is required."; return }
    busy.value = true; snack.value = null
    scope.launch {
        // Field values are read when the coroutine runs, not when saveProfile is called. Text
        // fields are trimmed, but gstType is sent as-is. The rate text is parsed with a fallback:
        // "5" gives 5.0, and "abc" or "" gives 18.0.
        val p = ShopProfile(
            shopName = shopName.value.trim(),
            ownerName = ownerName.value.trim(),
            mobile = mobile.value.trim(),
            email = email.value.trim(),
            address = address.value.trim(),
            district = district.value.trim(),
            state = state.value.trim(),
            pincode = pincode.value.trim(),
            upiVpa = upi.value.trim(),
            gstin = gstin.value.trim(),
            gstType = gstType.value,
            gstRate = gstRate.value.toDoubleOrNull() ?: 18.0
        )
        val res = Repo.updateProfile(p)
        busy.value = false
        // The elvis operator binds inside the else branch. A failure shows the server's error
        // text, or "Could not save." when that is null.
        snack.value = if (res.success) "Shop details saved." else res.error ?: "Could not save."
    }
}

/**
 * Updates the print format first and remembers the previous value for rollback. Repo.setBillFormat
 * takes both formats, so the current WhatsApp choice is sent too, and f is used when that choice
 * is still null. For example, picking "classic" with no WhatsApp format sends ("classic",
 * "classic"). Failure restores only the print state.
 */
internal fun setFormat(scope: CoroutineScope, format: MutableState<String?>, waFormat: MutableState<String?>, snack: MutableState<String?>, f: String) {
    val prev = format.value
    format.value = f
    scope.launch {
        val r = Repo.setBillFormat(f, waFormat.value ?: f)
        if (!r.success) { format.value = prev; snack.value = r.error ?: "Could not save format." }
        else snack.value = "Print format saved."
    }
}
/**
 * This mirrors setFormat for the WhatsApp choice. A null print format is sent as "buddy", and a
 * failed save restores only the WhatsApp state, leaving the print state untouched.
 */
private fun setWaFormat(scope: CoroutineScope, waFormat: MutableState<String?>, format: MutableState<String?>, snack: MutableState<String?>, f: String) {
    val prev = waFormat.value
    waFormat.value = f
    scope.launch {
        val r = Repo.setBillFormat(format.value ?: "buddy", f)
        if (!r.success) { waFormat.value = prev; snack.value = r.error ?: "Could not save format." }
        else snack.value = "WhatsApp format saved."
    }
}
