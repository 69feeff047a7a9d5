package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

/** Sealed family of modal dialogs. */
internal sealed interface Dlg

/** Opens dialog d, or closes the open one when d is null. */
internal fun setDialog(dialog: MutableState<Dlg?>, d: Dlg?) { dialog.value = d }
