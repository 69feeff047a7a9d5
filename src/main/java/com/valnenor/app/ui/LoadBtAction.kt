/*
 * Wraps loadBt as a no-argument callback, carrying the context, permission launcher, Bluetooth
 * printer list state and message state it needs, so a button can start the load directly.
 */
package com.valnenor.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.valnenor.app.core.BtPrinter

internal class LoadBtAction(
    private val ctx: Context,
    private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val btPrintersState: MutableState<List<BtPrinter>>,
    private val msgState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        loadBt(ctx, permLauncher, btPrintersState, msgState)
    }
}
