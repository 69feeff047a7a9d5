/*
 * Callback that copies each mobile-number edit into its state, with no digit filtering.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class MobileChanged(
    private val mobile: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        mobile.value = value
    }
}
