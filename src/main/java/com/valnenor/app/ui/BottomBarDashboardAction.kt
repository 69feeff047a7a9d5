/*
 * Zero-argument handler that hands onTab the "dashboard" route, the graph's dashboard destination.
 */
package com.valnenor.app.ui

class BottomBarDashboardAction(
    private val onTab: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        onTab("dashboard")
    }
}
