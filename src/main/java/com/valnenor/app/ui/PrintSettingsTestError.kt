/*
 * Only the agent and tcp branches write Prefs; any other transport value test-prints through
 * ThermalPrint with nothing saved, and the agent printer name is used for the test but never
 * stored.
 */
package com.valnenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valnenor.app.core.AgentClient
import com.valnenor.app.core.Prefs
import com.valnenor.app.core.ThermalPrint

/**
 * Saves the print target for the selected transport, then runs a test print and returns its error.
 */
internal suspend fun printSettingsTestError(
    ctx: Context,
    transport: MutableState<String>,
    agentHost: MutableState<String>,
    agentPort: MutableState<String>,
    agentPrinter: MutableState<String>,
    tcpHost: MutableState<String>,
    tcpPort: MutableState<String>
): String? = when (transport.value) {
    "agent" -> {
        Prefs.printAgentHost = agentHost.value.trim()
        // A blank or non-numeric port falls back to 9100, so "abc" or "" is saved as 9100.
        Prefs.printAgentPort = agentPort.value.toIntOrNull() ?: 9100
        // Host and port are recomputed from state the same way, so the test targets exactly the
        // values just saved.
        AgentClient.testPrint(agentHost.value.trim(), agentPort.value.toIntOrNull() ?: 9100, agentPrinter.value)
    }
    "tcp" -> {
        Prefs.printTcpHost = tcpHost.value.trim()
        Prefs.printTcpPort = tcpPort.value.toIntOrNull() ?: 9100
        // Unlike the agent branch, only the context is passed here, not the typed host and port.
        ThermalPrint.testPrint(ctx)
    }
    else -> ThermalPrint.testPrint(ctx)
}
