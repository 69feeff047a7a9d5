/*
 * Text-field callback that stores each edited shop name, unchanged, into the shopName state.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class ShopNameChanged(
    private val shopName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        shopName.value = value
    }
}
