/*
 * Keeps only the digits of each TCP port edit, then saves them as a number to Prefs, using 9100
 * when the field is empty or too large for an Int.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import com.valnenor.app.core.Prefs

internal class TcpPortChanged(
    private val tcpPortState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setTcpPort(tcpPortState, value.filter { it.isDigit() })
        Prefs.printTcpPort = getTcpPort(tcpPortState).toIntOrNull() ?: 9100
    }
}
