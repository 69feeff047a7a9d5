package com.valnenor.app.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** App-wide transient state — subscription gate, offline flag, cache age. */
object Session {
    /**
     * Compose state, so any composable that reads these recomposes when they change; none of them
     * are persisted.
     */
    var subscriptionExpired by mutableStateOf(false)
    var offline by mutableStateOf(false)
    var cacheAgeMillis by mutableStateOf(0L)

    /** Route waiting to be opened, if any. */
    var pendingRoute by mutableStateOf<String?>(null)

    /** Active appearance mode; applyTheme also persists it to Prefs. */
    var themeMode by mutableStateOf("system")

    /**
     * Updates the live state and the stored value together; the in-memory default stays "system"
     * until this is called.
     */
    fun applyTheme(mode: String) {
        themeMode = mode
        Prefs.themeMode = mode
    }
}
