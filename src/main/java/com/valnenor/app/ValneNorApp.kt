package com.valnenor.app

import android.app.Application
import com.valnenor.app.core.Analytics
import com.valnenor.app.core.Prefs
import com.valnenor.app.core.Session
import com.valnenor.app.data.Repo
import com.valnenor.app.data.cache.AppDb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Application: wires persistent storage (Prefs) at process start. */
class ValneNorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Prefs must be ready first: the theme, login state, subdomain and role below are all read
        // from it.
        Prefs.init(this)
        Session.themeMode = Prefs.themeMode
        // Local cache and analytics — both init before any repo/screen can use them.
        AppDb.init(this)
        Analytics.init(this)
        // Restores analytics user properties for a session that survived a process restart.
        if (Prefs.isLoggedIn) Analytics.setUser(Prefs.subdomain, Prefs.role)
        // Purge stale cache rows in the background.
        CoroutineScope(Dispatchers.IO).launch { Repo.purgeStaleCache() }
    }
}
