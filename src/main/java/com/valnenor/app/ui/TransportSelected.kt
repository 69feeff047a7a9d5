/*
 * Callback for picking a transport: it sets the transport on screen and saves it to Prefs, then,
 * for "bluetooth" or "agent", at once starts loading that transport's printer list. Any other
 * transport value only updates the state and Prefs, and the chosen value is compared exactly, so
 * case matters.
 */
package com.valnenor.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.valnenor.app.core.BtPrinter
import com.valnenor.app.core.Prefs
import kotlinx.coroutines.CoroutineScope

internal class TransportSelected(
    private val transport: String,
    private val transportState: MutableState<String>,
    private val ctx: Context,
    private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val btPrintersState: MutableState<List<BtPrinter>>,
    private val msgState: MutableState<String>,
    private val scope: CoroutineScope,
    private val agentHostState: MutableState<String>,
    private val agentPortState: MutableState<String>,
    private val agentPrintersState: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        setTransport(transportState, transport)
        Prefs.printTransport = transport
        // Both checks test the same value, so at most one loader starts per selection.
        if (transport == "bluetooth") loadBt(ctx, permLauncher, btPrintersState, msgState)
        if (transport == "agent") loadAgent(scope, msgState, agentHostState, agentPortState, agentPrintersState)
    }
}
