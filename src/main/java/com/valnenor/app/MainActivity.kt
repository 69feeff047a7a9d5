package com.valnenor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.valnenor.app.core.Session
import com.valnenor.app.messaging.Notifications
import com.valnenor.app.messaging.Push
import com.valnenor.app.ui.AppNav
import com.valnenor.app.ui.theme.ValneNorTheme

/**
 * Entry activity: sets up notifications and push, records any deep-link target in Session, then
 * hosts the Compose navigation.
 */
class MainActivity : ComponentActivity() {

    // Android 13+ requires the runtime permission before showing notifications.
    private val requestNotif = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // installSplashScreen() must run before super.onCreate / setContent.
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // The channel must exist before any notification is posted on Android 8+, so it is created
        // before the permission prompt or token registration.
        Notifications.ensureChannel(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The result callback is empty; the app carries on whether the user grants or denies,
            // and only notification display depends on it.
            requestNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Register the push token on each launch.
        Push.registerToken()

        // A push may have launched us cold with a deep-link target.
        handleDeepLink(intent)

        // Theme mode is read from Session once here, after ValneNorApp copied it from Prefs at
        // process start.
        setContent {
            ValneNorTheme(themeMode = Session.themeMode) {
                AppNav()
            }
        }
    }

    // A push tapped while the app is already open.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent() calls see this push rather than the
        // launch intent.
        setIntent(intent)
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent?) {
        // Without a "type" extra the pending route is left untouched rather than cleared.
        val type = intent?.getStringExtra("type") ?: return
        val id = intent.getStringExtra("id")
        // A "bill" push without an id, or an unknown type, sets the route to null.
        Session.pendingRoute = when (type) {
            "bill" -> id?.let { "bill/$it" }
            "subscribe" -> "subscribe"
            else -> null
        }
    }
}
