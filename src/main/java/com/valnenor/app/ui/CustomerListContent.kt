/*
 * Builds the lazy customer list: each card's expanded flag comes from a shared list of customer
 * ids, and its callbacks write back to the shared editing and expanded state.
 */
package com.valnenor.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valnenor.app.data.CustomerWithVehicles

// Fills the customer list with one card per filtered customer; editing is offered to admins only.
internal class CustomerListContent(
  private val filtered: List<CustomerWithVehicles>,
  private val expanded: SnapshotStateList<Int>,
  private val isAdmin: Boolean,
  private val editing: MutableState<CustomerWithVehicles?>,
) : (LazyListScope) -> Unit {

  override fun invoke(listScope: LazyListScope) {
    // Items are looked up by index into filtered, so an empty list shows no cards.
    listScope.items(filtered.size) { i ->
      val cust = filtered[i]
      CustomerCard(
        cust = cust,
        expanded = expanded.contains(cust.id),
        onEdit = if (isAdmin) EditCustomerClick(cust, editing) else null,
        onToggleExpand = ToggleExpandedClick(expanded, cust),
      )
    }
  }
}
