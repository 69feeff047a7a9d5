/*
 * Packages the plate lookup as a no-argument callback. It captures the coroutine scope and
 * twenty-four state holders of the job form, and on each call it hands all of them to lookup in
 * one fixed order. Passing holders instead of values lets lookup read the current plate and
 * category state and write the vehicle, charges and phase fields back.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valnenor.app.data.AlignmentMake
import com.valnenor.app.data.VehicleCategory
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor order has to match lookup's positional parameters. Many neighbouring holders
 * share one type; plate, vehicleLabel, vehMake, vehModel, phase, selMake, newMakeText, selModel,
 * newModelText, newRateText and model are all MutableState<String>. Swapping two of them here or
 * at the call site still compiles but connects the wrong state.
 */
internal class LookupAction(
    private val scope: CoroutineScope,
    private val plate: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val vehicleId: MutableIntState,
    private val vehicleLabel: MutableState<String>,
    private val vehMake: MutableState<String>,
    private val vehModel: MutableState<String>,
    private val selectedType: MutableState<String?>,
    private val items: SnapshotStateList<ItemRow>,
    private val chargesSource: MutableState<String?>,
    private val phase: MutableState<String>,
    private val selMake: MutableState<String>,
    private val makeIsNew: MutableState<Boolean>,
    private val newMakeText: MutableState<String>,
    private val selModel: MutableState<String>,
    private val modelIsNew: MutableState<Boolean>,
    private val newModelText: MutableState<String>,
    private val newRateText: MutableState<String>,
    private val model: MutableState<String>,
    private val alignMakes: MutableState<List<AlignmentMake>>,
    private val registryHint: MutableState<String?>,
    private val cats: MutableState<List<VehicleCategory>>,
    private val catId: MutableIntState,
    private val catName: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        lookup(
            scope,
            plate,
            error,
            busy,
            vehicleId,
            vehicleLabel,
            vehMake,
            vehModel,
            selectedType,
            items,
            chargesSource,
            phase,
            selMake,
            makeIsNew,
            newMakeText,
            selModel,
            modelIsNew,
            newModelText,
            newRateText,
            model,
            alignMakes,
            registryHint,
            cats,
            catId,
            catName
        )
    }
}
