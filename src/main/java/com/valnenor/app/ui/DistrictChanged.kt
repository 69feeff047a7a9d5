/*
 * Text-field callback that writes each edited district value, exactly as typed, into the district
 * state.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class DistrictChanged(
    private val district: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        district.value = value
    }
}
