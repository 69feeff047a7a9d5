/*
 * Shows the current vehicle search results as clickable rows, each with the plate above a make /
 * model / category line. A click copies the chosen vehicle into the shared form state and empties
 * the results. It then requests that vehicle's default charges in the given scope. The phase
 * reaches "services" on success, on an empty answer and on failure alike, and chargesSource
 * records which of the three happened.
 */
package com.valnenor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.valnenor.app.data.Repo
import com.valnenor.app.data.VehicleSearchItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VehicleResultsColumn(
    private val results: MutableState<List<VehicleSearchItem>>,
    private val vehicleId: MutableIntState,
    private val vehicleLabel: MutableState<String>,
    private val vehMake: MutableState<String>,
    private val vehModel: MutableState<String>,
    private val selectedType: MutableState<String?>,
    private val scope: CoroutineScope,
    private val items: SnapshotStateList<ItemRow>,
    private val chargesSource: MutableState<String?>,
    private val phase: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Reading results.value here ties recomposition to the list, so setting it to empty on
        // click removes every row.
        Column {
            results.value.forEach { r ->
                ListItem(
                    headlineContent = { Text(r.licensePlate.orEmpty()) },
                    supportingContent = { Text("${r.make.orEmpty()} / ${r.model.orEmpty()} / ${r.categoryName.orEmpty().ifBlank { "-" }}") },
                    // Picking a result selects the vehicle, loads its charges and moves on to services
                    modifier = Modifier.clickable {
                        vehicleId.intValue = r.vehicleId
                        // Label example: plate AB12, make Ford, model Focus gives "AB12 · Ford /
                        // Focus"; a null part becomes an empty string.
                        vehicleLabel.value = "${r.licensePlate.orEmpty()} · ${r.make.orEmpty()} / ${r.model.orEmpty()}"
                        vehMake.value = r.make.orEmpty()
                        vehModel.value = r.model.orEmpty()
                        // A blank category becomes null, meaning no type is selected.
                        selectedType.value = r.categoryName?.ifBlank { null }
                        // The list is cleared right away, before the charges request finishes.
                        results.value = emptyList()
                        scope.launch {
                            // A reply with null data is turned into an exception by the standard
                            // error(), carrying the reply's error text or "no answer". That case
                            // and any thrown exception both end in onFailure. The id is read from
                            // the shared vehicleId holder when the coroutine runs.
                            runCatching { Repo.defaultCharges(vehicleId.intValue).let { it.data ?: error(it.error ?: "no answer") } }.onSuccess { raw ->
                                val prefilled = raw.items.map { line ->
                                    ItemRow(
                                        name = line.itemName,
                                        qty = line.quantity.toString(),
                                        price = fmtNum(line.unitPrice.coerceAtLeast(0.0)),
                                    )
                                }
                                // Only a non-empty answer replaces the current lines, via clear
                                // then addAll; an empty one leaves existing items untouched. Each
                                // prefilled row uses the quantity's toString and clamps a negative
                                // unit price to 0.0 before fmtNum.
                                if (prefilled.isNotEmpty()) {
                                    items.clear(); items.addAll(prefilled)
                                    // The response's source value is shown as is after the fixed
                                    // prefix.
                                    chargesSource.value = "Prefilled from ${raw.source}"
                                    phase.value = "services"
                                } else {
                                    chargesSource.value = "No default charges. Enter the lines by hand"
                                    phase.value = "services"
                                }
                            }.onFailure { error -> chargesSource.value = "Default charges could not be loaded: ${error.message}"; phase.value = "services" }
                        }
                    },
                )
                // A divider follows every row, the last one included.
                HorizontalDivider()
            }
        }
    }
}
