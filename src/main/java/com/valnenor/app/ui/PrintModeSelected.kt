/*
 * Callback for picking a print mode: it sets the mode on screen, saves it to Prefs, and only then
 * calls normalize, so normalize sees the new mode.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import com.valnenor.app.core.Prefs

internal class PrintModeSelected(
    private val mode: String,
    private val modeState: MutableState<String>,
    private val transportState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setMode(modeState, mode)
        Prefs.printMode = mode
        normalize(modeState, transportState)
    }
}
