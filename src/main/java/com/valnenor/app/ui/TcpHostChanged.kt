/*
 * Handles each TCP host edit: the screen state keeps the text as typed, while Prefs stores it
 * trimmed.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import com.valnenor.app.core.Prefs

internal class TcpHostChanged(
    private val tcpHostState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setTcpHost(tcpHostState, value)
        Prefs.printTcpHost = value.trim()
    }
}
