/*
 * Text-change callback that stores each typed mobile value as-is in the given state.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class CustomerMobileChange(private val mobile: MutableState<String>) : (String) -> Unit {
  override fun invoke(value: String) { mobile.value = value }
}
