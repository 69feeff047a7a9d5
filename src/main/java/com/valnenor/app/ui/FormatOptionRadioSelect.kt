/*
 * No-argument click callback that passes its fixed key to onSelect on every call.
 */
package com.valnenor.app.ui

internal class FormatOptionRadioSelect(
    private val onSelect: (String) -> Unit,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        onSelect(key)
    }
}
