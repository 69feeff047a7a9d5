/*
 * Navigates to the bill route, built from doneBillId as read when invoked; an id of 42 gives
 * "bill/42".
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavController

internal class OpenBillAction(
    private val nav: NavController,
    private val doneBillId: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("bill/${doneBillId.intValue}")
    }
}
