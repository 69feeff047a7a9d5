/*
 * Labels the printer search button "Find printers" while the Bluetooth printer list is empty, and
 * "Refresh" once the list holds any printer.
 */
package com.valnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valnenor.app.core.BtPrinter

@Composable
internal fun RowScope.FindPrintersLabel(btPrintersState: MutableState<List<BtPrinter>>) {
    Text(if (getBtPrinters(btPrintersState).isEmpty()) "Find printers" else "Refresh")
}
