// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served here), with only the
// members core/Analytics.kt calls. It records every event and user property so that a test can read them back.
package com.google.firebase.analytics

import android.os.Bundle
import com.google.firebase.Firebase

/** The default instance, as Firebase.analytics; it keeps what it was given. */
val Firebase.analytics: FirebaseAnalytics get() = FirebaseAnalytics.instance

class FirebaseAnalytics private constructor() {
    /** One logged event: its name and its parameters as they stood in the Bundle. */
    data class LoggedEvent(val name: String, val params: Map<String, Any?>)

    private val _events = mutableListOf<LoggedEvent>()
    private val _userProperties = linkedMapOf<String, String>()

    /** Events in the order they were logged. */
    val events: List<LoggedEvent> @Synchronized get() = _events.toList()
    /** The current user properties; a null value removed the property, as in Firebase. */
    val userProperties: Map<String, String> @Synchronized get() = _userProperties.toMap()

    /**
     * This stub accepts any event name, whereas Firebase drops events whose names break its naming
     * and length rules.
     */
    @Synchronized fun logEvent(name: String, params: Bundle?) {
        @Suppress("DEPRECATION")
        _events += LoggedEvent(name, params?.keySet()?.associateWith { params.get(it) } ?: emptyMap())
    }

    @Synchronized fun setUserProperty(name: String, value: String?) {
        if (value == null) _userProperties.remove(name) else _userProperties[name] = value
    }

    /** Forgets what was recorded (for a test's set-up). */
    @Synchronized fun clearRecorded() { _events.clear(); _userProperties.clear() }

    object Event { const val SCREEN_VIEW = "screen_view" }
    object Param { const val SCREEN_NAME = "screen_name" }

    companion object { internal val instance = FirebaseAnalytics() }
}
