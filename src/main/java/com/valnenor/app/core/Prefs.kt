/*
 * Keeps tenant, login, appearance and print settings in one private SharedPreferences file, each
 * property reading and writing its own key. init must run before any property is used, because sp
 * is lateinit and reading it earlier throws. Setters use apply, so a new value can be read back at
 * once while the disk write finishes in the background.
 */
package com.valnenor.app.core

import android.content.Context
import android.content.SharedPreferences

/** Simple persistent storage (tenant, logged-in user, appearance and print settings). */
object Prefs {
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("valnenor", Context.MODE_PRIVATE)
    }

    /**
     * Setting null removes the key, so the getter falls back to its null default.
     */
    var subdomain: String?
        get() = sp.getString("subdomain", null)
        set(v) = sp.edit().putString("subdomain", v).apply()

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var userName: String?
        get() = sp.getString("userName", null)
        set(v) = sp.edit().putString("userName", v).apply()

    var role: String?
        get() = sp.getString("role", null)
        set(v) = sp.edit().putString("role", v).apply()

    /**
     * The elvis only satisfies getString's nullable return type; a missing key already yields
     * "system".
     */
    var themeMode: String
        get() = sp.getString("themeMode", "system") ?: "system"
        set(v) = sp.edit().putString("themeMode", v).apply()

    var printMode: String
        get() = sp.getString("printMode", "a5") ?: "a5"
        set(v) = sp.edit().putString("printMode", v).apply()

    var printTransport: String
        get() = sp.getString("printTransport", "bluetooth") ?: "bluetooth"
        set(v) = sp.edit().putString("printTransport", v).apply()

    /** Print agent connection settings. */
    var printAgentHost: String
        get() = sp.getString("printAgentHost", "") ?: ""
        set(v) = sp.edit().putString("printAgentHost", v).apply()

    /**
     * Ports are stored as Int, so a never-set port reads as 9100.
     */
    var printAgentPort: Int
        get() = sp.getInt("printAgentPort", 9100)
        set(v) = sp.edit().putInt("printAgentPort", v).apply()

    var printAgentPrinter: String?
        get() = sp.getString("printAgentPrinter", null)
        set(v) = sp.edit().putString("printAgentPrinter", v).apply()

    var printBtAddress: String?
        get() = sp.getString("printBtAddress", null)
        set(v) = sp.edit().putString("printBtAddress", v).apply()

    var printBtName: String?
        get() = sp.getString("printBtName", null)
        set(v) = sp.edit().putString("printBtName", v).apply()

    var printTcpHost: String
        get() = sp.getString("printTcpHost", "") ?: ""
        set(v) = sp.edit().putString("printTcpHost", v).apply()

    var printTcpPort: Int
        get() = sp.getInt("printTcpPort", 9100)
        set(v) = sp.edit().putInt("printTcpPort", v).apply()

    /**
     * A token that is empty or whitespace, such as "  ", counts as logged out.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    /**
     * Clears only the user fields (and analytics' user properties); tenant and print settings are
     * kept.
     */
    fun logout() {
        token = null; userName = null; role = null
        Analytics.clearUser()
    }

    fun clearTenant() {
        // Runs logout first, so user fields go too, then drops the tenant; print settings remain.
        logout(); subdomain = null
    }
}
