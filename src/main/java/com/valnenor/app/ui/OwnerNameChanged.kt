/*
 * Text-field callback that writes the owner name exactly as typed into its shared state.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class OwnerNameChanged(
    private val ownerName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        ownerName.value = value
    }
}
