/*
 * Callback that writes its fixed value v into the GST type state on each invocation.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState

internal class GstTypeRowSelect(
    private val v: String,
    private val gstType: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        gstType.value = v
    }
}
