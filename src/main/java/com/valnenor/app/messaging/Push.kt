package com.valnenor.app.messaging

import com.google.firebase.messaging.FirebaseMessaging
import com.valnenor.app.core.Prefs
import com.valnenor.app.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Push registration: the device's Firebase token is handed to the shop's server. */
object Push {
    /**
     * Called on each launch and after each login. The server keys the token to the signed-in
     * user, so nothing is sent while logged out; the call runs on a background coroutine.
     */
    fun registerToken() {
        // The token arrives asynchronously, so the login check applies at that moment. If the
        // fetch fails, nothing is sent.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (Prefs.isLoggedIn) CoroutineScope(Dispatchers.IO).launch { Repo.registerDevice(token) }
        }
    }
}
