/*
 * Builds a settings card that picks a print format and the transport that carries it: the system
 * print dialog, a paired Bluetooth printer, a Wi-Fi printer over TCP, or a network Print Agent.
 * Each transport can show its own target fields. Remembered MutableState holders are seeded from
 * Prefs and passed by reference into the click handlers and the helper functions below, which
 * change them in place. Recomposition then redraws from those holders. Agent lookups and test
 * prints run on Dispatchers.IO inside the card's coroutine scope, and the outcome is posted to the
 * shared message line.
 */
package com.valnenor.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.valnenor.app.core.BtPrinter
import com.valnenor.app.core.Prefs
import com.valnenor.app.core.ThermalPrint

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws the card from the state holders declared at its top. The valid transports depend on the
 * chosen format, so normalize runs on every recomposition to keep the selected transport among the
 * radio rows that are shown.
 */
@Composable
fun PrintSettingsCard() {
    val ctx = LocalContext.current
    // Coroutines launched here are tied to the composition and are cancelled when the card leaves
    // it, including a pending agent lookup or test print.
    val scope = rememberCoroutineScope()
    // Each field is read from Prefs once and kept in remembered state; the handlers below
    // (PrintModeSelected, BtPrinterSelected, TcpHostChanged, …) write every choice back to Prefs,
    // where printing reads it.
    val mode = remember { mutableStateOf(Prefs.printMode) }
    val transport = remember { mutableStateOf(Prefs.printTransport) }
    // A null saved address becomes an empty string, so no paired-printer row shows as selected
    // until the user picks one.
    val btAddress = remember { mutableStateOf(Prefs.printBtAddress ?: "") }
    val tcpHost = remember { mutableStateOf(Prefs.printTcpHost) }
    // Ports are kept as text for the text fields. They are parsed only when used, as loadAgent
    // does with toIntOrNull.
    val tcpPort = remember { mutableStateOf(Prefs.printTcpPort.toString()) }
    val agentHost = remember { mutableStateOf(Prefs.printAgentHost) }
    val agentPort = remember { mutableStateOf(Prefs.printAgentPort.toString()) }
    val agentPrinter = remember { mutableStateOf(Prefs.printAgentPrinter ?: "") }
    // Stays empty until the paired devices are listed, either at start-up or through the
    // permission callback and loadBt.
    val btList = remember { mutableStateOf(listOf<BtPrinter>()) }

    // An empty message shows nothing.
    val msg = remember { mutableStateOf("") }
    // True while a test print is in flight. It disables the Test print button so a second test
    // cannot start before the first reports back.
    val busy = remember { mutableStateOf(false) }
    // For example, if the mode is "a5" and the saved transport is "bluetooth", the transport is
    // reset to "device" here, before the rows are drawn.
    normalize(mode, transport)

    // Listing paired devices needs the BLUETOOTH_CONNECT permission.
    // Request it if it is missing, then list.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Runs once the user grants the permission and lists devices the same way loadBt does,
            // so a first tap on Find printers still ends with a filled list.
            btList.value = ThermalPrint.bondedPrinters(ctx)
            msg.value = "${btList.value.size} paired device(s)."
        } else {
            // On denial btList keeps its previous contents; only the message changes.
            msg.value = "Bluetooth permission denied."
        }
    }
    // Print Agent network printers (lazy-loaded when the transport is selected
    // or refreshed manually).
    val agentList = remember { mutableStateOf(listOf<String>()) }

    // Keyed on Unit, so it runs once when the card enters composition. It preloads the list for
    // the transport saved in Prefs.
    LaunchedEffect(Unit) {
        // Bluetooth devices are listed only if permission is already held, so opening the card
        // never triggers a permission prompt.
        if (transport.value == "bluetooth" && ThermalPrint.hasBtPermission(ctx))
            btList.value = ThermalPrint.bondedPrinters(ctx)
        if (transport.value == "agent") loadAgent(scope, msg, agentHost, agentPort, agentList)
    }

    Text("PRINT", color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium)
    Spacer(Modifier.height(6.dp))
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text("Format", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
            // Each pair is a stored mode key and its label; the key is what mode holds and what is
            // compared to pick the checked row.
            listOf("a5" to "A5 / A4 bill (PDF)", "thermal80" to "Thermal 80 mm", "thermal58" to "Thermal 58 mm")
                .forEach { (v, l) ->
                    RadioRow(mode.value == v, l, PrintModeSelected(v, mode, transport))
                }

            Spacer(Modifier.height(10.dp))
            Text("Send to", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
            // For example, "thermal58" offers bluetooth, tcp and agent, while "a5" offers only
            // device and agent.
            availableTransports(mode.value).forEach { (v, l) ->
                RadioRow(transport.value == v, l, TransportSelected(v, transport, ctx, permLauncher,
                    btList, msg, scope, agentHost, agentPort, agentList))
            }

            // "device" has no branch here because the system print dialog needs no target fields.
            when (transport.value) {
                "bluetooth" -> {
                    Spacer(Modifier.height(6.dp))
                    Text("Paired printer", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                    // An empty list can mean nothing is paired yet or that devices were never
                    // loaded; both cases show the same hint.
                    if (btList.value.isEmpty()) {
                        Text("Pair the printer in Android Bluetooth settings, then tap Find printers.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    } else {
                        btList.value.forEach { p ->
                            RadioRow(btAddress.value == p.address, p.name, BtPrinterSelected(p, btAddress))
                        }
                    }
                    OutlinedButton(onClick = LoadBtAction(ctx, permLauncher, btList, msg), Modifier.padding(top = 4.dp)) {
                        FindPrintersLabel(btList)
                    }
                }
                "agent" -> {
                    Spacer(Modifier.height(6.dp))
                    Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        // The weights split the row two to one between the host field and the port
                        // field.
                        OutlinedTextField(agentHost.value, AgentHostChanged(agentHost),
                            label = { Text("Agent host") }, singleLine = true, modifier = Modifier.weight(2f))
                        OutlinedTextField(agentPort.value, AgentPortChanged(agentPort),
                            label = { Text("Port") }, singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number),
                            modifier = Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("Printer on that PC", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                    // The agent list fills only after loadAgent runs, at start-up or from Refresh,
                    // and it does not reload when the host or port is edited.
                    if (agentList.value.isEmpty())
                        Text("Enter the PC's IP, then Refresh to list its printers.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    else agentList.value.forEach { p ->
                        RadioRow(agentPrinter.value == p, p, AgentPrinterSelected(p, agentPrinter))
                    }
                    OutlinedButton(onClick = AgentLoadAction(scope, msg, agentHost, agentPort, agentList), Modifier.padding(top = 4.dp)) {
                        Text("Refresh")
                    }
                }
                "tcp" -> {
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(tcpHost.value, TcpHostChanged(tcpHost),
                        label = { Text("Printer IP") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(tcpPort.value, TcpPortChanged(tcpPort),
                        label = { Text("Port") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth())
                }
            }

            // There is no test button for the print-dialog transport, since it has no target to
            // reach.
            if (transport.value != "device") {
                Spacer(Modifier.height(12.dp))
                Button(onClick = RunTestAction(scope, busy, msg, ctx, transport, agentHost, agentPort,
                    agentPrinter, tcpHost, tcpPort), enabled = !busy.value) { Text("Test print") }
            }
            // ifEmpty turns an empty message into null, so let skips both the spacer and the text.
            msg.value.ifEmpty { null }?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Both the whole row and the button carry the same onClick, so tapping the label selects the
 * option too.
 */
@Composable
private fun RadioRow(selected: Boolean, label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .selectable(selected = selected, onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.width(4.dp))
        Text(label)
    }
}

/** Bluetooth transport can't be used from the regular A5 bill. */
private fun availableTransports(m: String): List<Pair<String, String>> = when (m) {
    "a5" -> listOf(
        "device" to "This device (print dialog)",
        "agent" to "Print Agent (network)",
    )
    else -> listOf(
        "bluetooth" to "Bluetooth",
        "tcp" to "Wi-Fi printer (TCP :9100)",
        "agent" to "Print Agent (network)",
    )
}

/** Pushes the transport (and Prefs) back in sync if it is not offered for the format, e.g. Bluetooth left selected after switching to A5. */
internal fun normalize(mode: MutableState<String>, transport: MutableState<String>) {
    // Keys in offer order. The first one is the fallback: "device" for "a5", and "bluetooth" for
    // every other mode.
    val valid = availableTransports(mode.value).map { it.first }
    if (transport.value !in valid) {
        // Prefs is updated along with the state, so printing code that reads Prefs sees the
        // corrected transport too.
        transport.value = valid.first(); Prefs.printTransport = transport.value
    }
}

/**
 * Lists the bonded devices right away when permission is held. Otherwise it only launches the
 * request, and the launcher's callback in PrintSettingsCard does the listing after a grant.
 */
internal fun loadBt(
    ctx: Context, permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    btList: MutableState<List<BtPrinter>>, msg: MutableState<String>,
) {
    if (ThermalPrint.hasBtPermission(ctx)) {
        btList.value = ThermalPrint.bondedPrinters(ctx)
        msg.value = "${btList.value.size} paired device(s)."
    } else {
        permLauncher.launch(android.Manifest.permission.BLUETOOTH_CONNECT)
    }
}

/**
 * Saves the host and port to Prefs before the lookup starts, so they persist even if no agent
 * answers.
 */
internal fun loadAgent(
    scope: CoroutineScope, msg: MutableState<String>, agentHost: MutableState<String>,
    agentPort: MutableState<String>, agentList: MutableState<List<String>>,
) {
    msg.value = "Looking for the agent…"
    // Only the copy stored in Prefs is trimmed; the agentHost state and the text in the field keep
    // any spaces.
    Prefs.printAgentHost = agentHost.value.trim()
    // A port that does not parse as an integer is stored as 9100, the same port the lookup tries.
    Prefs.printAgentPort = agentPort.value.toIntOrNull() ?: 9100
    scope.launch {
        // The lookup runs off the main thread. The assignments that follow resume on the scope's
        // dispatcher and update the UI state there.
        val list = withContext(Dispatchers.IO) { agentPrinterList(agentHost, agentPort) }
        agentList.value = list
        // Any empty result gets the not-found text, whatever its cause, and that includes an agent
        // that answers with no printers.
        msg.value = if (list.isEmpty())
            "Agent not found at ${agentHost.value}:${agentPort.value}. Check the IP/port and that the agent is running."
        else
            "Agent found — ${list.size} printer(s)."
    }
}

/** Saves the target for the transport, then sends a test print; the result goes to [msg]. */
internal fun runTest(
    scope: CoroutineScope, busy: MutableState<Boolean>, msg: MutableState<String>, ctx: Context,
    transport: MutableState<String>, agentHost: MutableState<String>, agentPort: MutableState<String>,
    agentPrinter: MutableState<String>, tcpHost: MutableState<String>, tcpPort: MutableState<String>,
) {
    // busy is set before launching, so the button is disabled on the very next frame.
    busy.value = true; msg.value = "Sending test…"
    scope.launch {
        val err = withContext(Dispatchers.IO) {
            // A null result means success; any other value is the error text shown to the user.
            printSettingsTestError(ctx, transport, agentHost, agentPort, agentPrinter, tcpHost, tcpPort)
        }
        // busy is cleared only after the IO call returns, which re-enables the Test print button.
        busy.value = false
        msg.value = err ?: "Test sent ✓"
    }
}

// State get/set helpers of the print handlers (PrintModeSelected, TcpPortChanged, …).
internal fun setMode(s: MutableState<String>, v: String) { s.value = v }
internal fun setTransport(s: MutableState<String>, v: String) { s.value = v }
internal fun setBtAddress(s: MutableState<String>, v: String) { s.value = v }
/**
 * Returns the current list as held in state, without reloading it.
 */
internal fun getBtPrinters(s: MutableState<List<BtPrinter>>): List<BtPrinter> = s.value
internal fun setTcpHost(s: MutableState<String>, v: String) { s.value = v }
internal fun setTcpPort(s: MutableState<String>, v: String) { s.value = v }
/**
 * Returns the raw field text; any parsing to a number is left to the caller.
 */
internal fun getTcpPort(s: MutableState<String>): String = s.value
internal fun setAgentHost(s: MutableState<String>, v: String) { s.value = v }
internal fun getAgentHost(s: MutableState<String>): String = s.value
internal fun setAgentPort(s: MutableState<String>, v: String) { s.value = v }
internal fun getAgentPort(s: MutableState<String>): String = s.value
internal fun setAgentPrinter(s: MutableState<String>, v: String) { s.value = v }
