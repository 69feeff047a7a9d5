/*
 * Callback that passes null to setDialog for the given dialog state.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class DismissDialogAction(private val dialog: MutableState<Dlg?>) : () -> Unit {
    override fun invoke() = setDialog(dialog, null)
}
