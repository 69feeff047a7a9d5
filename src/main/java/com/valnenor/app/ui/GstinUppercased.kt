/*
 * Callback that stores the typed GSTIN in upper case, so "29abc" becomes "29ABC".
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class GstinUppercased(
    private val gstin: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        gstin.value = value.uppercase()
    }
}
