/*
 * Callback handing setDialog the dialog state and a ConfirmDelCat wrapping the captured category.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import com.valnenor.app.data.VehicleCategory

internal class DeleteCategoryPrompt(
    private val c: VehicleCategory,
    private val dialog: MutableState<Dlg?>
) : () -> Unit {
    override fun invoke() = setDialog(dialog, ConfirmDelCat(c))
}
