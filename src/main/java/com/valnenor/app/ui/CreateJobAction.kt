/*
 * Wraps job creation as a no-argument callback, so it can go where a () -> Unit is expected. It
 * keeps fourteen shared state holders and, each time it is invoked, passes them to create in a
 * fixed order. Because the holders themselves are passed, not their current values, create sees
 * the form state as it is at call time, and it can write its results back into the UI state.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class CreateJobAction(
    private val items: SnapshotStateList<ItemRow>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val technician: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val before: ReadingsInput,
    private val after: ReadingsInput,
    private val vehicleId: MutableIntState,
    private val payment: MutableState<String?>,
    private val alignOn: MutableState<Boolean>,
    private val doneBillId: MutableIntState,
    private val doneBillNo: MutableIntState,
    private val doneTotal: MutableDoubleState,
    private val phase: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        create(
            items,
            scope,
            error,
            technician,
            busy,
            before,
            after,
            vehicleId,
            payment,
            alignOn,
            doneBillId,
            doneBillNo,
            doneTotal,
            phase
        )
    }
}
