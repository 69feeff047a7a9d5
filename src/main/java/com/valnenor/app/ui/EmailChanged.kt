/*
 * Callback that copies each email edit into the email state without validation.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class EmailChanged(
    private val email: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        email.value = value
    }
}
