/*
 * Handles each agent host edit: the screen state keeps the text as typed, while Prefs stores it
 * trimmed.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import com.valnenor.app.core.Prefs

internal class AgentHostChanged(
    private val agentHostState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setAgentHost(agentHostState, value)
        Prefs.printAgentHost = value.trim()
    }
}
