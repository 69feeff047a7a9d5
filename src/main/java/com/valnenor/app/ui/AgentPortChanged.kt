/*
 * Keeps only the digits of each agent port edit, then saves them as a number to Prefs, falling
 * back to 9100 when the field is empty or too large for an Int.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import com.valnenor.app.core.Prefs

internal class AgentPortChanged(
    private val agentPortState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setAgentPort(agentPortState, value.filter { it.isDigit() })
        Prefs.printAgentPort = getAgentPort(agentPortState).toIntOrNull() ?: 9100
    }
}
