package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import com.valnenor.app.data.ApiResult
import com.valnenor.app.data.CustomerWithVehicles
import com.valnenor.app.data.Repo
import kotlinx.coroutines.CoroutineScope

// Saves the edited customer; on success closes the dialog and reloads the list, otherwise shows the error.
internal suspend fun saveCustomerEdit(
  cust: CustomerWithVehicles,
  name: String,
  mobile: String,
  email: String?,
  gstin: String?,
  editing: MutableState<CustomerWithVehicles?>,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  all: MutableState<List<CustomerWithVehicles>>,
  error: MutableState<String>,
) {
  val r: ApiResult<*> = Repo.updateCustomer(cust.id, name, mobile, email, gstin)
  if (r.success) {
    // Closing the dialog happens before the reload starts. The reload runs in the given scope.
    editing.value = null
    reloadCustomers(scope, loading, all, error)
  } else {
    // The fallback text covers a failure without a server message. editing is left set, so the
    // dialog stays open for retry.
    error.value = r.error ?: "Could not update customer."
  }
}
