/*
 * Reads the agent host and port from screen state and asks AgentClient for its printer names; an
 * empty or oversized port becomes 9100.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import com.valnenor.app.core.AgentClient

internal suspend fun agentPrinterList(
    agentHostState: MutableState<String>,
    agentPortState: MutableState<String>
): List<String> {
    val host = getAgentHost(agentHostState).trim()
    val port = getAgentPort(agentPortState).toIntOrNull() ?: 9100
    return AgentClient.printers(host, port)
}
