/*
 * Wraps runTest as a no-argument callback, bundling the coroutine scope, busy and message states,
 * context, chosen transport, and both the agent and TCP connection fields, so one button can start
 * runTest whatever transport is chosen.
 */
package com.valnenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RunTestAction(
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val msgState: MutableState<String>,
    private val ctx: Context,
    private val transportState: MutableState<String>,
    private val agentHostState: MutableState<String>,
    private val agentPortState: MutableState<String>,
    private val agentPrinterState: MutableState<String>,
    private val tcpHostState: MutableState<String>,
    private val tcpPortState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The states themselves are passed rather than their values, so runTest reads the fields
        // as they are when clicked.
        runTest(scope, busyState, msgState, ctx, transportState, agentHostState, agentPortState, agentPrinterState, tcpHostState, tcpPortState)
    }
}
