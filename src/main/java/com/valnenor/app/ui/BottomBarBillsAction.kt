/*
 * Zero-argument click handler that passes the "bills" route string to onTab when invoked.
 */
package com.valnenor.app.ui

class BottomBarBillsAction(
    private val onTab: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        onTab("bills")
    }
}
