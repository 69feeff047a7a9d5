/*
 * Dlg variant holding only catId; setDialog opens or closes it.
 */
package com.valnenor.app.ui

internal data class AddChg(val catId: Int) : Dlg
