/*
 * Zero-argument handler that passes the "masters" route string to onNavigate when invoked.
 */
package com.valnenor.app.ui

class MenuSheetMastersAction(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        onNavigate("masters")
    }
}
