/*
 * Callback handing setDialog the dialog state and the NewCat object.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class NewCategoryAction(private val dialog: MutableState<Dlg?>) : () -> Unit {
    override fun invoke() = setDialog(dialog, NewCat)
}
