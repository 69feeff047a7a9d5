/*
 * Callback that stores each UPI VPA edit unchanged, without any format check.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class UpiVpaChanged(
    private val upiVpa: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        upiVpa.value = value
    }
}
