package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

/** Validates the entered mobile number and prefixes 91 to 10-digit numbers. */
private class WaNumberSubmit(
    private val onSend: (String) -> Unit,
    private val mobile: MutableState<String>,
    private val err: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Spaces, dashes and a leading plus are dropped before counting digits.
        val d = mobile.value.filter { it.isDigit() }
        if (d.length < 10) err.value = "Enter a valid mobile number" else {
            // Example: "98765 43210" becomes "919876543210"; numbers of 11 digits or more pass
            // through unchanged.
            val e164 = if (d.length == 10) "91$d" else d
            onSend(e164)
        }
    }
}
