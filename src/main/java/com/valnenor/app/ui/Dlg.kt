package com.valnenor.app.ui

/** Sealed family of modal dialogs. */
internal sealed interface Dlg
