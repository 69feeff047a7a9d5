/*
 * Callback that writes each state-name edit, exactly as typed, into the stateName state.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class StateNameChanged(
    private val stateName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        stateName.value = value
    }
}
