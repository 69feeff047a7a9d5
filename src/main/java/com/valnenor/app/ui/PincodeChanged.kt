/*
 * Callback that stores each pincode edit unchanged, so non-digit characters are not removed here.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class PincodeChanged(
    private val pincode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        pincode.value = value
    }
}
