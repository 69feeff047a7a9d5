/*
 * Text-field callback that keeps only digit and dot characters of the typed GST rate.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class GstRateFiltered(
    private val gstRate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // For example, "12.5%a" becomes "12.5", but "1.2.3" is kept, because the number of dots is
        // not checked.
        gstRate.value = value.filter { it.isDigit() || it == '.' }
    }
}
