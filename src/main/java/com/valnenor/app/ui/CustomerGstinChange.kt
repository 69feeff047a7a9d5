package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

// Keeps the GSTIN uppercase as it is typed.
internal class CustomerGstinChange(private val gstin: MutableState<String>) : (String) -> Unit {
  /**
   * uppercase() ignores device locale, so "ab12" always becomes "AB12".
   */
  override fun invoke(value: String) { gstin.value = value.uppercase() }
}
