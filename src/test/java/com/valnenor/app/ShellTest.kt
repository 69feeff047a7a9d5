package com.valnenor.app

import android.content.Intent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.valnenor.app.core.Session
import com.valnenor.app.data.BillItem
import com.valnenor.app.data.CreateServiceRequest
import com.valnenor.app.data.RegisterVehicleRequest
import com.valnenor.app.data.Repo
import com.valnenor.stubs.ShopServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** The app shell through MainActivity for a returning user: dashboard, roles and the bill deep link. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * JUnit makes a new ShellTest per test, so each test's launch Intent starts without extras.
     */
    private lateinit var server: ShopServer
    /**
     * The shop rule adds extras to this same Intent before the compose rule launches it, so
     * MainActivity starts with them.
     */
    private val intent = Intent().setClassName("com.valnenor.app", MainActivity::class.java.name)

    /** The shop's owner is logged in before MainActivity starts; the deep-link test's launch carries a bill push. */
    private val shop = TestRule { base, test -> object : Statement() {
        override fun evaluate() {
            server = TestShop.ownerLoggedIn()
            // Only tests named from "billDeepLink" launch as a bill push; the bill is made after
            // login because newBill calls Repo as the owner.
            if (test.methodName.startsWith("billDeepLink")) intent.putExtra("type", "bill").putExtra("id", "${newBill()}")
            // Apply the set-up's Session writes now: Compose's own apply loop may be stalled by an earlier test class.
            Snapshot.sendApplyNotifications()
            try { base.evaluate() } finally { server.stop() }
        }
    } }
    /**
     * onActivity runs its block before returning, so activity is set by the time it is read.
     */
    private val compose = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(intent)) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        activity!!
    }
    /**
     * The shop rule is outermost: the server and login exist before MainActivity launches, and the
     * server stops only after the activity has closed.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(shop).around(compose)

    @Test fun ownerGoesToDashboardWithReportsAndAdminMenu() {
        compose.waitForTab("Dashboard")
        compose.onNodeWithText("MIS").assertExists()
        compose.onNodeWithText("Menu").performClick()
        compose.waitForText("Price Masters")
        compose.onNodeWithText("Settings").assertExists()
        // Launching logged in registers the push token with the server.
        compose.waitUntil(10_000) { server.deviceTokens.isNotEmpty() }
    }

    @Test fun technicianHasNoReportsNorAdminScreens() {
        server.addTechnician("Tom Tech")
        TestShop.loginAs("Tom Tech")
        // Recreating makes MainActivity read the technician's login from Prefs.
        compose.activityRule.scenario.recreate()
        compose.waitForTab("Dashboard")
        compose.onNodeWithText("MIS").assertDoesNotExist()
        compose.onNodeWithText("Menu").performClick()
        compose.waitForText("Customers")
        compose.onNodeWithText("Settings").assertDoesNotExist()
        compose.onNodeWithText("Price Masters").assertDoesNotExist()
        compose.onNodeWithText("Customers").performClick()
        // Routes reached another way (AppNav opens Session.pendingRoute) are refused too.
        compose.runOnIdle { Snapshot.withMutableSnapshot { Session.pendingRoute = "settings" } }
        compose.waitForText("Not authorized")
        // A refused "mis" ends back on the Dashboard tab.
        compose.runOnIdle { Snapshot.withMutableSnapshot { Session.pendingRoute = "mis" } }
        compose.waitForTab("Dashboard")
    }

    @Test fun billDeepLinkOpensTheBillWhenLoggedIn() {
        // The bill's own vehicle and line: the screen loaded that bill.
        compose.waitForText("KA01AB1234")
        compose.waitForText("Wheel alignment")
    }

    /**
     * This runs inside the shop rule, after ownerLoggedIn, on the main thread; TestShop.call pumps
     * its looper meanwhile.
     */
    private fun newBill(): Int = TestShop.call {
        val cat = Repo.createCategory("Car", 400.0).data!!.id
        val v = Repo.registerVehicle(RegisterVehicleRequest("KA01AB1234", "Maruti", "Swift", cat, "Ravi", "9876500000"))
        Repo.createService(CreateServiceRequest(v.data!!.vehicleId, null, "Cash", false, null, null,
            listOf(BillItem("Wheel alignment", 1, 400.0, 400.0)))).data!!.billId
    }
}

private fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** The bottom-bar tab with this label is the selected one. */
private fun ComposeTestRule.waitForTab(label: String) =
    waitUntil(10_000) { onAllNodes(hasText(label) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
