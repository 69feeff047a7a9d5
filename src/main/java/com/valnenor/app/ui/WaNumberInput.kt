/*
 * Text-change callback that stores the typed number and clears any error WaNumberSubmit set.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class WaNumberInput(
    private val mobile: MutableState<String>,
    private val err: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(value: String) {
        mobile.value = value
        err.value = null
    }
}
