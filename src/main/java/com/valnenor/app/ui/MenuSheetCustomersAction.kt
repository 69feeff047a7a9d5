/*
 * Zero-argument handler that passes the "customers" route string to onNavigate when invoked.
 */
package com.valnenor.app.ui

class MenuSheetCustomersAction(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        onNavigate("customers")
    }
}
