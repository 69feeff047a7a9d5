/*
 * Callback that hands setDialog the dialog state and an AddChg carrying the category's id.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import com.valnenor.app.data.VehicleCategory

internal class AddChargeAction(
    private val c: VehicleCategory,
    private val dialog: MutableState<Dlg?>
) : () -> Unit {
    override fun invoke() = setDialog(dialog, AddChg(c.id))
}
