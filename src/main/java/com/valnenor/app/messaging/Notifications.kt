package com.valnenor.app.messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** The app's notification channel (bill and subscription pushes). */
object Notifications {
    /**
     * A channel is identified by this id. Changing it creates a new channel, and user settings on
     * the old one do not carry over.
     */
    const val CHANNEL_ID = "valnenor"

    /** Creates the channel on Android 8+; creating an existing channel again changes nothing. */
    fun ensureChannel(ctx: Context) {
        // Before Android 8 there are no channels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Bills and account", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}
