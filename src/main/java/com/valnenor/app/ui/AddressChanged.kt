/*
 * Text-field callback that stores each edited address string, unchanged, into the shared address
 * state.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class AddressChanged(
    private val address: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        address.value = value
    }
}
