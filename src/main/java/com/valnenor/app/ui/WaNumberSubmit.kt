package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

/**
 * The number as WhatsApp wants it: digits only, 91 prefixed to 10-digit numbers; null when
 * fewer than 10 digits remain.
 */
internal fun cleanMobile(mobile: String): String? {
    // Spaces, dashes and a leading plus are dropped before counting digits.
    val d = mobile.filter { it.isDigit() }
    if (d.length < 10) return null
    // Example: "98765 43210" becomes "919876543210"; numbers of 11 digits or more pass
    // through unchanged.
    return if (d.length == 10) "91$d" else d
}

/** Validates the entered mobile number and prefixes 91 to 10-digit numbers. */
internal class WaNumberSubmit(
    private val onSend: (String) -> Unit,
    private val mobile: MutableState<String>,
    private val err: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val e164 = cleanMobile(mobile.value)
        if (e164 == null) err.value = "Enter a valid mobile number" else onSend(e164)
    }
}
