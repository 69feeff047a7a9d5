/*
 * Keeps the Firebase Analytics instance in a nullable field that init sets, and every logging
 * method uses safe calls, so calls made before init are silently dropped. screen logs the standard
 * SCREEN_VIEW event, event turns string pairs into parameters, and setUser and clearUser set or
 * null the tenant and role user properties.
 */
package com.valnenor.app.core

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ParametersBuilder
import com.google.firebase.analytics.analytics

/**
 * Firebase Analytics wrapper. Initialised from the Application; every call is a
 * no-op until init has run.
 */
object Analytics {
    private var fa: FirebaseAnalytics? = null

    fun init(context: Context) {
        fa = Firebase.analytics
    }

    fun screen(name: String) {
        fa?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, ParametersBuilder().apply {
            param(FirebaseAnalytics.Param.SCREEN_NAME, name)
        }.bundle)
    }

    fun event(name: String, vararg params: Pair<String, String>) {
        fa?.logEvent(name, ParametersBuilder().apply {
            // A pair whose key repeats an earlier one overwrites it in the bundle.
            params.forEach { (k, v) -> param(k, v) }
        }.bundle)
    }

    fun setUser(tenant: String?, role: String?) {
        fa?.setUserProperty("tenant", tenant)
        fa?.setUserProperty("role", role)
    }

    fun clearUser() {
        fa?.setUserProperty("tenant", null)
        fa?.setUserProperty("role", null)
    }
}
