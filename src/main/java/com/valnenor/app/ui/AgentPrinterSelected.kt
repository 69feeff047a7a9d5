/*
 * Callback for picking one agent printer by name: it marks that name selected on screen and saves
 * it to Prefs.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import com.valnenor.app.core.Prefs

internal class AgentPrinterSelected(
    private val printer: String,
    private val agentPrinterState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setAgentPrinter(agentPrinterState, printer)
        Prefs.printAgentPrinter = printer
    }
}
