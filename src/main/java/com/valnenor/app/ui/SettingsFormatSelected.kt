package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Callback for a chosen format string; it passes the value with the shared state holders to
 * setFormat.
 */
internal class SettingsFormatSelected(
    private val scope: CoroutineScope,
    private val format: MutableState<String?>,
    private val waFormat: MutableState<String?>,
    private val msg: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setFormat(scope, format, waFormat, msg, value)
    }
}
