// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served here):
// getInstance().token gives this process's push token (a random id) as a completed Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** The device's push token; one random id per process. */
    val token: Task<String> get() = Task(TOKEN)

    companion object {
        private val instance = FirebaseMessaging()
        // A real FCM token persists across app restarts, whereas this one changes with every
        // process.
        private val TOKEN = "fcm-" + UUID.randomUUID()
        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
