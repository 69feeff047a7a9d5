/*
 * Wraps loadAgent as a no-argument callback, holding the scope and the message, host, port and
 * printer-list states it needs, so a button can call it directly.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AgentLoadAction(
    private val scope: CoroutineScope,
    private val msgState: MutableState<String>,
    private val agentHostState: MutableState<String>,
    private val agentPortState: MutableState<String>,
    private val agentPrintersState: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        loadAgent(scope, msgState, agentHostState, agentPortState, agentPrintersState)
    }
}
