/*
 * Shows the shop's customers and lets admins edit them. The screen keeps its state in remembered
 * values: the loaded list, a loading flag, an error text, the search query, the ids of expanded
 * cards and the customer being edited. reloadCustomers fills the list once on entry, and the query
 * filters it in memory. Setting the editing customer opens CustomerEditDialog, which is given the
 * same scope, loading, list and error state so a save can report back to the screen. While the
 * dialog is open, the screen-level error is shown inside the dialog instead of above the list.
 */
package com.valnenor.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valnenor.app.data.CustomerWithVehicles
import com.valnenor.app.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The shop's customers with their vehicles: filter, expand, and (admins) edit. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomersScreen(nav: NavController) {
    // Coroutines launched here are cancelled when the screen leaves composition, including loads
    // started by reloadCustomers and saves.
    val scope = rememberCoroutineScope()
    val all = remember { mutableStateOf<List<CustomerWithVehicles>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Empty means no error.
    val error = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    // Ids of customers whose cards are open; ToggleExpandedClick keeps each id at most once.
    val expanded = remember { mutableStateListOf<Int>() }
    // A non-null customer opens the edit dialog; null closes it.
    val editing = remember { mutableStateOf<CustomerWithVehicles?>(null) }
    val isAdmin = isAdminRole()

    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reloadCustomers(scope, loading, all, error) }

    // Matches name, mobile or any of the customer's plates, ignoring case.
    val q = query.value.trim()
    // The query is trimmed, so a query of spaces shows everyone; e.g. "mh12" matches the plate
    // "MH12AB1234", because matching ignores case.
    val filtered = if (q.isEmpty()) all.value else all.value.filter { c ->
        c.name.contains(q, true) || c.mobile.contains(q, true) || c.vehicles.any { it.licensePlate?.contains(q, true) == true }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Customers") }, navigationIcon = { IconButton({ nav.popBackStack() }) { Icon(Icons.Filled.ArrowBack, "Back") } }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 12.dp)) {
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth().padding(vertical = 8.dp),
                label = { Text("Search name, mobile or plate") }, singleLine = true)
            OfflineNotice()
            // Hidden while the dialog is open, because the dialog shows this same error itself.
            if (error.value.isNotBlank() && editing.value == null) Text(error.value, color = MaterialTheme.colorScheme.error)
            Box(Modifier.fillMaxSize()) {
                when {
                    // The spinner shows only before any list is loaded; a later reload keeps the
                    // current list on screen.
                    loading.value && all.value.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    // The message depends on the search: no customers at all, or none matching the
                    // trimmed query.
                    filtered.isEmpty() -> Text(if (q.isEmpty()) "No customers yet." else "No customer matches \"$q\".",
                        Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else -> LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // CustomerListContent returns a function on the LazyColumn's list scope,
                        // which is applied to this scope here.
                        CustomerListContent(filtered, expanded, isAdmin, editing).invoke(this)
                    }
                }
            }
        }
    }

    // Composed outside the Scaffold and shown for as long as a customer is being edited.
    editing.value?.let { cust -> CustomerEditDialog(cust, editing, scope, loading, all, error) }
}

/**
 * Edit form for one customer; the fields are local until Save hands them on.
 */
@Composable
private fun CustomerEditDialog(
    cust: CustomerWithVehicles,
    editing: MutableState<CustomerWithVehicles?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    all: MutableState<List<CustomerWithVehicles>>,
    error: MutableState<String>,
) {
    // The state is keyed by cust.id, so opening another customer resets the fields, while typed
    // text survives recomposition for the same customer.
    val name = remember(cust.id) { mutableStateOf(cust.name) }
    val mobile = remember(cust.id) { mutableStateOf(cust.mobile) }
    // A null email or GSTIN is edited as an empty field.
    val email = remember(cust.id) { mutableStateOf(cust.email ?: "") }
    val gstin = remember(cust.id) { mutableStateOf(cust.gstin ?: "") }
    val err = remember(cust.id) { mutableStateOf("") }
    // Both error texts are cleared before the save is launched, so a message from an earlier
    // attempt does not linger. The trailing Unit makes the lambda return Unit instead of the
    // launched Job.
    val onSave = { n: String, m: String, e: String?, g: String? ->
        err.value = ""; error.value = ""
        scope.launch { saveCustomerEdit(cust, n, m, e, g, editing, scope, loading, all, error) }
        Unit
    }
    // Tapping outside, going back or pressing Cancel clears editing and closes the dialog without
    // saving.
    AlertDialog(
        onDismissRequest = { editing.value = null },
        title = { Text("Edit customer") },
        text = {
            Column {
                OutlinedTextField(name.value, CustomerNameChange(name), Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
                OutlinedTextField(mobile.value, CustomerMobileChange(mobile), Modifier.fillMaxWidth(), label = { Text("Mobile") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                OutlinedTextField(email.value, CustomerEmailChange(email), Modifier.fillMaxWidth(), label = { Text("Email") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                OutlinedTextField(gstin.value, CustomerGstinChange(gstin), Modifier.fillMaxWidth(), label = { Text("GSTIN") }, singleLine = true)
                // Validation first, else the server's refusal from saveCustomerEdit.
                err.value.ifBlank { error.value }.takeIf { it.isNotBlank() }?.let {
                    // The spacer is added only when there is a message to show.
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = { TextButton(onClick = CustomerSaveClick(onSave, name, err, mobile, email, gstin)) { Text("Save") } },
        dismissButton = { TextButton(onClick = { editing.value = null }) { Text("Cancel") } },
    )
}

/** One customer; the header toggles the vehicle list, and the edit button shows only when [onEdit] is set. */
@Composable
internal fun CustomerCard(
    cust: CustomerWithVehicles,
    expanded: Boolean,
    onEdit: (() -> Unit)?,
    onToggleExpand: () -> Unit,
) {
    // Card of one customer: a header with the name, mobile and vehicle count, then details that
    // animate in when expanded.
    Card(Modifier.fillMaxWidth()) {
        Column {
            // The whole header toggles expansion; the edit IconButton inside it takes taps on
            // itself.
            Row(Modifier.fillMaxWidth().clickable(onClick = onToggleExpand).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(if (expanded) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowRight, null)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(cust.name, fontWeight = FontWeight.SemiBold)
                    // For example, "9876543210 · 2 vehicle(s)".
                    Text("${cust.mobile} · ${cust.vehicles.size} vehicle(s)", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
                if (onEdit != null) IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, "Edit") }
            }
            AnimatedVisibility(expanded) {
                // A start of 44 dp lines the details up under the name: 12 dp row padding, a 24 dp
                // icon and an 8 dp spacer.
                Column(Modifier.padding(start = 44.dp, end = 12.dp, bottom = 12.dp)) {
                    // Blank or missing email and GSTIN are left out rather than shown as empty
                    // lines.
                    cust.email?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    cust.gstin?.takeIf { it.isNotBlank() }?.let { Text("GSTIN: $it", style = MaterialTheme.typography.bodySmall) }
                    if (cust.vehicles.isEmpty()) Text("No vehicles.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    cust.vehicles.forEach { v ->
                        Text(v.licensePlate ?: "", fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(top = 4.dp))
                        // Missing parts are dropped, so make "Honda", no model and category "Car"
                        // give "Honda · Car". A null plate shows an empty line above it.
                        Text(listOfNotNull(v.make, v.model, v.categoryName).joinToString(" · "), style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/** Opens the edit dialog for [cust]. */
internal class EditCustomerClick(
    private val cust: CustomerWithVehicles,
    private val editing: MutableState<CustomerWithVehicles?>,
) : () -> Unit {
    /**
     * Only sets the editing state; the dialog appears on the next composition.
     */
    override fun invoke() { editing.value = cust }
}

/** ToggleExpandedAction for customers: keeps each id at most once. */
internal class ToggleExpandedClick(
    private val expanded: SnapshotStateList<Int>,
    private val cust: CustomerWithVehicles,
) : () -> Unit {
    override fun invoke() {
        // The id is removed as a value, not as an index.
        if (expanded.contains(cust.id)) expanded.remove(cust.id) else expanded.add(cust.id)
    }
}

/** Loads Repo.customers() into [all]; a failure keeps the old list and sets [error]. */
internal fun reloadCustomers(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    all: MutableState<List<CustomerWithVehicles>>,
    error: MutableState<String>,
) {
    // Set before launching, so the spinner can show at once when no list is loaded yet.
    loading.value = true
    scope.launch {
        val r = Repo.customers()
        // Cleared on failure as well as on success, so the spinner never stays after a finished
        // request.
        loading.value = false
        // Null data becomes an empty list. On failure the previous list stays and the server's
        // error text, or a default, is shown.
        if (r.success) { all.value = r.data.orEmpty(); error.value = "" } else error.value = r.error ?: "Could not load customers."
    }
}
