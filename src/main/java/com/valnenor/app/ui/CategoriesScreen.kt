/*
 * Shows an admin screen for vehicle categories and their charges: the list is fetched once when
 * the screen appears, and the form dialogs' saves go through doOp, which reports the outcome in
 * msg and fetches the list again. The composable owns all the state (list, loading flag, load
 * error, status message, expanded keys and current dialog) and passes the same MutableState
 * objects to the helpers, so a write by any of them redraws the screen. Which dialog appears
 * depends only on the variant held in the dialog state. TwoFieldDialog supplies the shared
 * name-plus-amount form, and CategoryCard draws one collapsible category with its charges.
 */
package com.valnenor.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valnenor.app.data.ApiResult
import com.valnenor.app.data.CategoryCharge
import com.valnenor.app.data.Repo
import com.valnenor.app.data.VehicleCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoriesScreen(nav: NavController) {
    // Returns before any state is remembered or any load is started, so a user without the admin
    // role triggers no request.
    if (!isAdminRole()) { NotAuthorizedScreen(nav, "Categories"); return }
    val scope = rememberCoroutineScope()
    val cats = remember { mutableStateOf<List<VehicleCategory>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    // Int keys of the cards shown open, handed to CategoriesLazyContent; loadCategories never
    // touches it, so cards stay open across reloads.
    val expanded = remember { mutableStateListOf<Int>() }

    // dialog state
    val dialog = remember { mutableStateOf<Dlg?>(null) }

    // Keyed on Unit, so this runs once each time the screen enters composition. The load runs in
    // the remembered scope rather than the effect's own coroutine, so it is cancelled only when
    // the screen leaves composition.
    LaunchedEffect(Unit) { loadCategories(scope, loading, cats, error) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Categories") },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = NewCategoryAction(dialog)) {
                Icon(Icons.Filled.Add, contentDescription = "Add category")
            }
        }
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Order matters: loading wins over everything, so every reload briefly swaps the list
            // for the spinner, and an error hides any list kept from an earlier load.
            when {
                loading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // The null check in the branch condition is what lets the !! hold here.
                error.value != null -> Text(error.value!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.align(Alignment.Center))
                // Reached after a successful load that returned no data as well as after an empty
                // list, because loadCategories maps null data to an empty list.
                cats.value.isEmpty() -> Text("No categories yet. Tap + to add one.", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.align(Alignment.Center))
                // The message and the cards (CategoriesLazyContent) share the list state and doOp.
                else -> LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = CategoriesLazyContent(msg, cats, expanded, dialog, scope, loading, error))
            }
        }
    }

    // dialogs
    when (val d = dialog.value) {
        is NewCat -> TwoFieldDialog(
            title = "New Category",
            textLabel = "Category name",
            numberLabel = "Alignment rate (₹)",
            initText = "",
            initNumber = "",
            onConfirm = { name, value -> doOp(scope, msg, loading, cats, error, dialog, CreateCategoryAction(name, value)) },
            onDismiss = DismissDialogAction(dialog),
        )
        is EditCat -> TwoFieldDialog(
            title = "Edit Category",
            textLabel = "Category name",
            numberLabel = "Alignment rate (₹)",
            initText = d.cat.categoryName,
            initNumber = d.cat.alignmentRate.toBigDecimal().stripTrailingZeros().toPlainString(),
            onConfirm = { name, value -> doOp(scope, msg, loading, cats, error, dialog, UpdateCategoryAction(d, name, value)) },
            onDismiss = DismissDialogAction(dialog),
        )
        is AddChg -> TwoFieldDialog(
            title = "Add Charge",
            textLabel = "Charge name",
            numberLabel = "Amount (₹)",
            initText = "",
            initNumber = "",
            onConfirm = { name, value -> doOp(scope, msg, loading, cats, error, dialog) { addChargeCall(d, name, value) } },
            onDismiss = DismissDialogAction(dialog),
        )
        is EditChg -> TwoFieldDialog(
            title = "Edit Charge",
            textLabel = "Charge name",
            numberLabel = "Amount (₹)",
            initText = d.charge.chargeName,
            initNumber = d.charge.amount.toBigDecimal().stripTrailingZeros().toPlainString(),
            onConfirm = { name, value -> doOp(scope, msg, loading, cats, error, dialog) { updateChargeCall(d, name, value) } },
            onDismiss = DismissDialogAction(dialog),
        )
        is ConfirmDelCat -> AlertDialog(
            onDismissRequest = DismissDialogAction(dialog),
            title = { Text("Deactivate \"${d.cat.categoryName}\"?") },
            text = { Text("This category will be hidden.") },
            confirmButton = { TextButton(colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error), onClick = DeleteCategoryAction(d, scope, msg, loading, cats, error, dialog)) { Text("Deactivate") } },
            dismissButton = { TextButton(onClick = DismissDialogAction(dialog)) { Text("Cancel") } },
        )
        // No dialog is open.
        null -> Unit
    }
}

/**
 * Exactly one dialog is shown at a time; each variant (Dlg.kt, EditCat.kt, AddChg.kt, EditChg.kt,
 * ConfirmDelCat.kt) carries the category or charge it acts on.
 */
internal object NewCat : Dlg

// Sets loading before launching so the spinner replaces the list at once, and clears an earlier
// load error so a later successful load shows the list again.
internal fun loadCategories(scope: CoroutineScope, loading: MutableState<Boolean>, cats: MutableState<List<VehicleCategory>>, error: MutableState<String?>) {
    loading.value = true
    error.value = null
    scope.launch {
        // On failure cats is left as it was, but the error branch in the screen body hides it
        // until a later load succeeds.
        val r = Repo.categories()
        // Cleared before the result is applied, so a failed request still ends the spinner.
        loading.value = false
        if (r.success) cats.value = r.data ?: emptyList() else error.value = r.error ?: "Could not load categories."
    }
}

// Runs a write operation, reloads the list on success and closes the dialog.
internal fun doOp(
    scope: CoroutineScope, msg: MutableState<String?>, loading: MutableState<Boolean>, cats: MutableState<List<VehicleCategory>>,
    error: MutableState<String?>, dialog: MutableState<Dlg?>, block: suspend () -> ApiResult<*>,
) {
    // The dialog stays on screen while block runs, and the request is not awaited by the caller.
    scope.launch {
        val r = block()
        if (r.success) {
            msg.value = "Saved"
            // This starts a second coroutine, so the list flips to the spinner while it refetches,
            // even though the write already succeeded.
            loadCategories(scope, loading, cats, error)
        } else msg.value = r.error ?: "Operation failed."
        // Closed on failure too, so whatever was typed is dropped and the user reopens the dialog
        // to try again.
        dialog.value = null
    }
}

/**
 * Draws one category as a card whose header toggles an expanded section; it holds no state of its
 * own, and whether it is open comes entirely from the open flag, with each action reported through
 * the caller's callbacks.
 */
@Composable
internal fun CategoryCard(
    cat: VehicleCategory,
    open: Boolean,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onAddCharge: () -> Unit,
    onEditCharge: (CategoryCharge) -> Unit,
    onDeleteCharge: (CategoryCharge) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = ToggleCallback(onToggle)).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative, so no content description; the name beside it already labels the
                // row.
                Icon(if (open) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowRight, null)
                Spacer(Modifier.width(8.dp))
                Text(cat.categoryName, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // toInt drops any fraction, so a rate of 12.75 shows as ₹12; the edit dialog
                // instead prefills the full value.
                Text("₹${cat.alignmentRate.toInt()}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
            // The body stays out of the layout while closed and animates in and out when open
            // changes.
            AnimatedVisibility(visible = open) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        TextButton(onClick = onEdit) { Text("Edit", color = MaterialTheme.colorScheme.primary) }
                        TextButton(onClick = onDelete) { Text("Deactivate", color = MaterialTheme.colorScheme.error) }
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = onAddCharge) { Text("+Charge") }
                    }
                    // An empty charge list gets a placeholder line, so an opened card never looks
                    // blank.
                    if (cat.charges.isEmpty()) {
                        Text("No charges.", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp))
                    } else {
                        cat.charges.forEach { ch ->
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                Text(ch.chargeName, modifier = Modifier.weight(1f))
                                Text("₹${ch.amount.toInt()}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                                // Each charge row binds its own charge into the handler, so edit
                                // and delete act on that row's charge and not on the card.
                                IconButton(onClick = EditChargeClick(onEditCharge, ch)) { Icon(Icons.Filled.Edit, "Edit") }
                                IconButton(onClick = DeleteChargeAction(onDeleteCharge, ch)) { Icon(Icons.Filled.Delete, "Remove", tint = MaterialTheme.colorScheme.error) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared form behind all four add and edit dialogs: the two fields start from initText and
 * initNumber, and Save hands the name and the parsed amount to onConfirm.
 */
@Composable
private fun TwoFieldDialog(
    title: String,
    textLabel: String,
    numberLabel: String,
    initText: String,
    initNumber: String,
    onConfirm: (String, Double) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered without keys, so the initial values are read only the first time this call site
    // composes; a later change to initText does not reset what the user typed.
    var name by remember { mutableStateOf(initText) }
    var num by remember { mutableStateOf(initNumber) }
    // Dismissing by tapping outside or pressing back runs the same onDismiss as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(textLabel) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                // Keeps only digits and dots, so signs and separators are stripped; "1.2.3" still
                // passes the filter, parses to null, and Save does nothing until it is corrected.
                OutlinedTextField(value = num, onValueChange = { num = it.filter { c -> c.isDigit() || c == '.' } }, label = { Text(numberLabel) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = { TextButton(onClick = { num.toDoubleOrNull()?.let { onConfirm(name, it) } }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
