/*
 * Puts the job form back to its starting state. It clears the plate, vehicle id, service lines,
 * payment choice, vehicle type and make/model/rate entry fields, then sets phase back to "plate".
 * Holders it is not given keep their values, among them vehicleLabel, chargesSource, technician,
 * error and busy.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ResetFormAction(
    private val items: SnapshotStateList<ItemRow>,
    private val plate: MutableState<String>,
    private val vehicleId: MutableIntState,
    private val payment: MutableState<String?>,
    private val selectedType: MutableState<String?>,
    private val vehMake: MutableState<String>,
    private val vehModel: MutableState<String>,
    private val selMake: MutableState<String>,
    private val makeIsNew: MutableState<Boolean>,
    private val newMakeText: MutableState<String>,
    private val selModel: MutableState<String>,
    private val modelIsNew: MutableState<Boolean>,
    private val newModelText: MutableState<String>,
    private val newRateText: MutableState<String>,
    private val phase: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // items.clear() empties the shared SnapshotStateList in place, so any action built with
        // that same list sees it empty; 0 is written as the vehicle id.
        plate.value = ""; vehicleId.intValue = 0; items.clear(); payment.value = null
        selectedType.value = null; vehMake.value = ""; vehModel.value = ""
        selMake.value = ""; makeIsNew.value = false; newMakeText.value = ""
        selModel.value = ""; modelIsNew.value = false; newModelText.value = ""
        newRateText.value = ""; phase.value = "plate"
    }
}
