/*
 * Shows an admin-only screen for editing price masters: charges grouped into service-type sections
 * and groups, each with an amount and an active switch. MastersScreen fetches the data through
 * Repo.masters(), maps it into Sect, Grp and ChargeEdit values, and shows a spinner, an error, an
 * empty message or the list. Each ChargeRow edits its ChargeEdit in place and calls back into
 * save, which sends one charge through Repo.updateMaster. AddChargeDialog collects and checks a
 * new charge, then hands it to Repo.addCharge. Any successful save or add calls load() again, so
 * the whole list is rebuilt from the server.
 */
package com.valnenor.app.ui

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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valnenor.app.data.Repo
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MastersScreen(nav: NavController) {
    // When isAdminRole() is false, the screen returns here, before any state is remembered, and
    // only NotAuthorizedScreen is shown.
    if (!isAdminRole()) { NotAuthorizedScreen(nav, "Price Masters"); return }
    val scope = rememberCoroutineScope()
    val sections = remember { mutableStateOf<List<Sect>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val snack = remember { mutableStateOf<String?>(null) }
    val showAdd = remember { mutableStateOf(false) }

    // Clears the error and raises the spinner, then fetches in a coroutine. The trailing Unit
    // makes the lambda's type () -> Unit rather than returning the Job, so it can be passed
    // straight to onClick.
    val load = {
        loading.value = true
        error.value = null
        scope.launch {
            val r = Repo.masters()
            loading.value = false
            if (r.success) {
                // A null data list becomes empty, which leads to the "No charges configured."
                // branch. Every reload builds fresh ChargeEdit objects, so edits in other rows
                // that were not saved are replaced by the server's values.
                sections.value = r.data.orEmpty().map { s ->
                    Sect(
                        s.displayName, s.serviceType,
                        s.groups.map { g -> Grp(g.displayName, g.items.map { ChargeEdit(it.id, it.chargeName, it.amount, it.isActive) }) }
                    )
                }
            } else error.value = r.error ?: "Could not load charges."
        }
        Unit
    }
    // Keyed on Unit, so the first load runs once when the screen enters composition and not on
    // later recompositions.
    LaunchedEffect(Unit) { load() }

    // Parses the row's amount text and sends nothing when it fails. Examples are an empty field,
    // "1.2.3" or a lone ".", and in these cases no message is shown either. A value such as "12."
    // parses to 12.0.
    val save = { e: ChargeEdit ->
        val v = e.amount.toDoubleOrNull()
        if (v != null) {
            // The saving flag is set before the request and cleared when the result arrives.
            // ChargeRow reads it to disable the save button and show a small spinner in place of
            // the check.
            e.saving = true
            scope.launch {
                val r = Repo.updateMaster(e.id, v, e.active)
                e.saving = false
                // On success the whole list reloads so every row shows the stored values. On
                // failure the server's message is used, or a fixed fallback when it is null.
                if (r.success) { snack.value = "Saved"; load() } else snack.value = r.error ?: "Could not save."
            }
            Unit
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Price Masters") }, navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.Default.ArrowBack, null) } }, actions = { IconButton(onClick = { showAdd.value = true }) { Icon(Icons.Default.Add, contentDescription = "Add") } }) }
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Branch order matters: loading hides everything else, an error wins over an empty
            // list, and the list shows only when neither applies.
            when {
                loading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                error.value != null -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The branch condition has just checked that error.value is not null.
                    Text(error.value!!, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = load) { Text("Retry") }
                }
                sections.value.isEmpty() -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("No charges configured.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = load) { Text("Retry") }
                }
                else -> Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState())) {
                    // Nothing in this screen resets snack to null, so the last message stays at
                    // the top of the list until another one replaces it. It only appears in the
                    // list branch.
                    snack.value?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall); Spacer(Modifier.height(4.dp)) }
                    sections.value.forEach { sec ->
                        Text(sec.title.uppercase(), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                        sec.groups.forEach { g ->
                            if (g.title.isNotBlank()) Text(g.title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(vertical = 2.dp))
                            Card(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                                Column {
                                    // Each row gets its own save callback bound to its ChargeEdit.
                                    // A divider follows every row, the last one included.
                                    g.items.forEach { e -> ChargeRow(e) { save(e) }; HorizontalDivider() }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }

    // The dialog receives the current sections and the first section's service type as the
    // default, or an empty string when there are no sections.
    if (showAdd.value) {
        AddChargeDialog(
            sections.value,
            sections.value.firstOrNull()?.serviceType ?: "",
            onDismiss = remember { { showAdd.value = false } },
            onAdd = { st, g, n, v ->
                scope.launch {
                    // The dialog stays open while the request runs and also on failure. In that
                    // case the error goes to the list's snack line behind the dialog.
                    val r = Repo.addCharge(st, g, n, v)
                    if (r.success) {
                        // Closing, announcing and reloading happen only after a successful add.
                        showAdd.value = false
                        snack.value = "Added $n"
                        load()
                    } else snack.value = r.error ?: "Could not add."
                }
            }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddChargeDialog(sections: List<Sect>, defaultType: String, onDismiss: () -> Unit, onAdd: (String, String, String, Double) -> Unit) {
    var tExpanded = remember { mutableStateOf(false) }
    // "__new__" stands for a service type typed in by hand
    var selected = remember { mutableStateOf(if (sections.isEmpty()) "__new__" else defaultType.ifBlank { sections.first().serviceType }) }
    var newType = remember { mutableStateOf("") }
    var group = remember { mutableStateOf("") }
    var name = remember { mutableStateOf("") }
    var amt = remember { mutableStateOf("") }
    var err = remember { mutableStateOf<String?>(null) }
    // Recomputed on each recomposition, so picking "+ New service type" shows the extra text field
    // at once.
    val isNew = selected.value == "__new__"
    // Shows a section's title for a known type and falls back to the raw type string when no
    // section matches.
    fun labelFor(t: String) = if (t == "__new__") "+ New service type" else sections.find { it.serviceType == t }?.title ?: t
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add service") },
        text = {
            Column {
                // The read-only field acts as the anchor. Tapping it toggles the menu through
                // onExpandedChange.
                ExposedDropdownMenuBox(expanded = tExpanded.value, onExpandedChange = { tExpanded.value = it }) {
                    OutlinedTextField(
                        value = labelFor(selected.value),
                        onValueChange = {}, readOnly = true, modifier = Modifier.menuAnchor().fillMaxWidth(),
                        label = { Text("Service type") }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(tExpanded.value) }
                    )
                    ExposedDropdownMenu(expanded = tExpanded.value, onDismissRequest = { tExpanded.value = false }) {
                        sections.forEach { s -> DropdownMenuItem(text = { Text(s.title) }, onClick = { selected.value = s.serviceType; tExpanded.value = false }) }
                        // This entry is always listed after the known sections, so a new type can
                        // be chosen even when sections exist.
                        DropdownMenuItem(text = { Text("+ New service type") }, onClick = { selected.value = "__new__"; tExpanded.value = false })
                    }
                }
                if (isNew) { Spacer(Modifier.height(8.dp)); OutlinedTextField(value = newType.value, onValueChange = { newType.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("New service type (e.g. generator/repair)") }, singleLine = true) }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = group.value, onValueChange = { group.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Group (e.g. call_out)") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Charge name") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                // Only digits and dots are kept, so the minus sign is dropped; "1.2.3" parses to null.
                OutlinedTextField(value = amt.value, onValueChange = { amt.value = it.filter { c -> c.isDigit() || c == '.' } }, modifier = Modifier.fillMaxWidth(), label = { Text("Amount (₹)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                err.value?.let { Spacer(Modifier.height(6.dp)); Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val st = (if (isNew) newType.value else selected.value).trim()
                val g = group.value.trim(); val n = name.value.trim(); val v = amt.value.toDoubleOrNull()
                err.value = when {
                    // Checks run in this order and only the first failure is shown. For example,
                    // with a blank group and a bad amount, only "Enter a group" appears. The
                    // service type comes from the typed field when isNew, otherwise from the
                    // picked section, and it is trimmed either way.
                    st.isBlank() -> "Enter a service type"
                    g.isBlank() -> "Enter a group"
                    n.isBlank() -> "Enter a charge name"
                    // After the digits-and-dots filter, "." or "1.2.3" fail here, while "5" gives
                    // 5.0.
                    v == null -> "Enter a valid amount"
                    else -> null
                }
                if (err.value == null) onAdd(st, g, n, v!!)
            }) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * Draws one charge row and changes its ChargeEdit directly as the user types or toggles, with no
 * copy. Nothing is sent until onSave runs.
 */
@Composable
private fun ChargeRow(e: ChargeEdit, onSave: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The name takes all width left over by the fixed-width amount field, the switch and the
        // button. Inactive charges are drawn lighter and in the variant colour.
        Text(e.name, modifier = Modifier.weight(1f), fontWeight = if (e.active) FontWeight.Normal else FontWeight.Light, color = if (e.active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant)
        // The same digits-and-dots rule applies here.
        OutlinedTextField(
            value = e.amount, onValueChange = { e.amount = it.filter { c -> c.isDigit() || c == '.' } },
            modifier = Modifier.width(110.dp), prefix = { Text("₹") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true
        )
        // The switch only changes the local flag. The new active state reaches the server through
        // save together with the amount.
        Switch(checked = e.active, onCheckedChange = { e.active = it }, modifier = Modifier.padding(start = 4.dp))
        // The button works only while the row reports a change and no save for it is running. This
        // stops a second request for the same charge until the first one returns.
        IconButton(onClick = onSave, enabled = e.dirty && !e.saving) {
            if (e.saving) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Icon(Icons.Default.Check, contentDescription = "Save", tint = if (e.dirty) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline)
        }
    }
}
