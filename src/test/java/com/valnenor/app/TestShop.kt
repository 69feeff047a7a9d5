package com.valnenor.app

import com.valnenor.app.core.Prefs
import com.valnenor.app.core.Session
import com.valnenor.app.data.Repo
import com.valnenor.stubs.ShopServer
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.robolectric.Shadows.shadowOf

/** Test set-up: the shop server stand-in, a signed-up (and, as the test decides, paid) shop, and a logged-in user. */
object TestShop {
    const val PIN = "1234"
    const val OWNER = "Olga Owner"
    const val SUBDOMAIN = "testshop"

    /** Starts the stand-in, points the app at it and clears what an earlier test left in Prefs and Session. */
    fun start(): ShopServer {
        val server = ShopServer()
        // Repo's requests go to this host and port, so it must be set before any Repo call.
        System.setProperty("valnenor.domain", server.domain)
        // Prefs and Session outlive one test in this process, so each start resets them.
        Prefs.clearTenant()
        Session.subscriptionExpired = false
        Session.offline = false
        Session.pendingRoute = null
        return server
    }

    /** Registers the shop through Repo; only the test's own call on the stand-in marks it paid. */
    fun signUp(server: ShopServer, paid: Boolean = true) = call {
        val r = Repo.register("Test Tyres", SUBDOMAIN, OWNER, "9876543210", "owner@test.example")
        check(r.success) { "register failed: ${r.error}" }
        // The subdomain is stored only after a successful register; it also prefixes the cache
        // keys, as in "testshop:dashboard".
        Prefs.subdomain = SUBDOMAIN
        if (paid) server.markPaid()
    }

    /** Sets the user's MPIN if needed and logs in through Repo, storing what finishLogin stores. */
    fun loginAs(name: String = OWNER) = call {
        // first throws if no user has this name, e.g. a technician not yet added on the server.
        val user = Repo.getUsers().data!!.first { it.name == name }
        // The MPIN is set once per user; later logins of that user reuse PIN.
        if (!user.mpinConfigured) check(Repo.setupMpin(user.id, PIN).success)
        val r = Repo.login(user.id, PIN)
        val login = checkNotNull(r.data) { "login failed: ${r.error}" }
        Prefs.token = login.token
        Prefs.userName = login.userName
        Prefs.role = login.role
    }

    /**
     * MainActivity under Compose's test rule, with the screens' coroutines on the main thread as on a device.
     * The rule's default dispatcher is unconfined: a coroutine went on in the OkHttp or IO thread that resumed it,
     * and recomposed from there. A StandardTestDispatcher queues them instead, and the main looper runs the queue
     * whenever it falls idle (the rule's clock alone runs it only between frames, which performScrollTo never waits for).
     */
    @OptIn(ExperimentalTestApi::class)
    fun composeRule() = StandardTestDispatcher().let { effects ->
        Looper.getMainLooper().queue.addIdleHandler { effects.scheduler.runCurrent(); true }
        createAndroidComposeRule<MainActivity>(effects)
    }

    /** A paid shop with the owner logged in, which is where most screen tests begin. */
    fun ownerLoggedIn(): ShopServer = start().also { signUp(it); loginAs() }

    /**
     * Runs Repo calls from the test thread, which is the main thread, and pumps its looper until they are done,
     * so the main-thread work they cause (Compose applying Session's state writes) runs as in the app.
     * Off the main thread it simply blocks.
     */
    fun <T> call(block: suspend () -> T): T {
        // Off the main thread there is no main looper to pump.
        if (Looper.myLooper() != Looper.getMainLooper()) return runBlocking { block() }
        // The block runs on IO so it never needs the main thread, which stays free to be pumped
        // below.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        // Each idle runs the main looper's queued work; the 2 ms sleep keeps the loop from
        // spinning.
        while (!result.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(2) }
        // The deferred is complete here: this returns its value at once or rethrows the block's
        // exception.
        return runBlocking { result.await() }
    }
}
