/*
 * Writes each edited name into the shared state, with no trimming or validation.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class CustomerNameChange(private val name: MutableState<String>) : (String) -> Unit {
  override fun invoke(value: String) { name.value = value }
}
