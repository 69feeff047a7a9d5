/*
 * Invoking it passes the fixed route "settings" to the supplied navigation callback.
 */
package com.valnenor.app.ui

class MenuSheetSettingsAction(
    private val onNavigate: (String) -> Unit
) : () -> Unit {
    override fun invoke() = onNavigate("settings")
}
