/*
 * Save-button handler for the customer form that reads the four field states when clicked.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

// Validates the required fields, then hands trimmed values to onSave (blank optional fields become null).
internal class CustomerSaveClick(
  private val onSave: (String, String, String?, String?) -> Unit,
  private val name: MutableState<String>,
  private val err: MutableState<String>,
  private val mobile: MutableState<String>,
  private val email: MutableState<String>,
  private val gstin: MutableState<String>,
) : () -> Unit {

  override fun invoke() {
    // Checks run in order, so with both fields blank only the name error is shown and onSave is
    // not called.
    when {
      name.value.isBlank() -> err.value = "Name is required"
      // A mobile of only spaces also fails here, because isBlank ignores whitespace.
      mobile.value.isBlank() -> err.value = "Mobile is required"
      else -> onSave(
        name.value.trim(),
        mobile.value.trim(),
        email.value.trim().ifBlank { null },
        gstin.value.trim().ifBlank { null },
      )
    }
  }
}
