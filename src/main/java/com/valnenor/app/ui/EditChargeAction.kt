/*
 * One-argument callback: given a charge, it hands setDialog an EditChg holding the captured
 * category's id and that charge.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import com.valnenor.app.data.CategoryCharge
import com.valnenor.app.data.VehicleCategory

internal class EditChargeAction(
    private val c: VehicleCategory,
    private val dialog: MutableState<Dlg?>
) : (CategoryCharge) -> Unit {
    override fun invoke(ch: CategoryCharge) =
        setDialog(dialog, EditChg(c.id, ch))
}
