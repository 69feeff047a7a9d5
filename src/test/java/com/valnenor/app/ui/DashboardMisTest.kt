/*
 * Drives the dashboard and MIS screens as the logged-in owner. Jobs are seeded through helpers
 * from ShopScreenTest, and the screen is refreshed to pick them up. Other tests stop the server to
 * see cached figures, log in as a technician to test the MIS route, and log out to check Prefs,
 * analytics and the back stack.
 */
package com.valnenor.app.ui

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.valnenor.app.TestShop
import com.valnenor.app.core.Analytics
import com.valnenor.app.core.Prefs
import com.valnenor.app.core.Session
import com.valnenor.app.data.Repo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dashboard's figures, its offline notice and logout, and MIS, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DashboardMisTest : ShopScreenTest() {

    @Test fun dashboardAndMisShowTodaysJobsAndPending() {
        waitFor("Today")
        val v = vehicle("KA01AB1234", "Asha Rao", "9000000001")
        // Jobs of 500 and 300 with the first settled give 2 jobs, ₹800 in all and one pending job
        // of ₹300.
        val settled = job(v, 500.0)
        job(v, 300.0)
        repo { Repo.settle(settled, "Cash") }
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor("2 jobs")
        compose.onNodeWithText("₹800").assertExists()
        compose.onNodeWithText("1 pending").assertExists()
        compose.onNodeWithText("₹300").assertExists()

        // MIS splits the ₹800 into ₹500 paid and ₹300 pending; Yesterday has no jobs, so its
        // totals fall to ₹0.
        click("MIS"); waitFor("MIS Reports"); waitFor("₹800")
        compose.onNodeWithText("₹500").assertExists()   // paid
        compose.onNodeWithText("₹300").assertExists()   // pending
        click("Yesterday"); waitFor("₹0")
        compose.onNodeWithText("₹800").assertDoesNotExist()
    }

    @Test fun stoppedServerShowsCachedFiguresWithOfflineNotice() {
        waitFor("Today")
        job(vehicle("KA01AB1234", "Asha Rao", "9000000001"), 450.0, "Cash")
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor("₹450")
        compose.onNodeWithText("Offline", substring = true).assertDoesNotExist()
        // The refresh above filled Repo's cache while the server was still up, so the cache now
        // holds these figures.
        server.stop()
        // Leaving and coming back composes the dashboard afresh, so the figures come from Repo's cache.
        click("Bills"); waitFor("Bills"); click("Dashboard")
        waitFor("Offline: showing data saved just now")
        compose.onNodeWithText("₹450").assertExists()
        compose.onNodeWithText("1 jobs").assertExists()
    }

    @Test fun technicianIsSentAwayFromMis() {
        waitFor("Today")
        server.addTechnician("Tina Tech")
        TestShop.loginAs("Tina Tech")
        // Setting pendingRoute on the UI thread asks the app to open mis; the technician is left
        // on the dashboard greeting instead.
        compose.runOnUiThread { Session.pendingRoute = "mis" }
        waitFor("Hello, Tina Tech")
        compose.onNodeWithText("MIS Reports").assertDoesNotExist()
        compose.onNodeWithText("MIS").assertDoesNotExist()
    }

    @Test fun logoutClearsTheUserAndShowsLogin() {
        waitFor("Today")
        // A user property is set first, so the empty check below shows that logout cleared it.
        Analytics.setUser(TestShop.SUBDOMAIN, "Owner")
        compose.onNodeWithContentDescription("Log out").performClick()
        waitFor("Who is signing in?")
        assertFalse(Prefs.isLoggedIn)
        assertTrue(Firebase.analytics.userProperties.isEmpty())
        // The back stack was cleared: Back leaves the app instead of returning to the dashboard.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(compose.activity.isFinishing)
    }
}
