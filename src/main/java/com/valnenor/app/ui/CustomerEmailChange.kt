/*
 * Callback that writes each typed email unchanged into the shared state.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class CustomerEmailChange(private val email: MutableState<String>) : (String) -> Unit {
  override fun invoke(value: String) { email.value = value }
}
