/*
 * Callback for picking a Bluetooth printer: the screen state gets its address, while Prefs stores
 * both its address and its name.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import com.valnenor.app.core.BtPrinter
import com.valnenor.app.core.Prefs

internal class BtPrinterSelected(
    private val printer: BtPrinter,
    private val btAddressState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setBtAddress(btAddressState, printer.address)
        Prefs.printBtAddress = printer.address
        Prefs.printBtName = printer.name
    }
}
