/*
 * Callback that flips a category's membership in an observable id list, removing its id if present
 * and otherwise appending it.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valnenor.app.data.VehicleCategory

internal class ToggleExpandedAction(
    private val expanded: SnapshotStateList<Int>,
    private val c: VehicleCategory
) : () -> Unit {
    override fun invoke() {
        if (expanded.contains(c.id)) expanded.remove(c.id) else expanded.add(c.id)
    }
}
