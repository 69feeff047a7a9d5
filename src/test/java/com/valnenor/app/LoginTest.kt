/*
 * Drives the app's screens under Robolectric against a TestShop server and checks what Prefs and
 * Firebase Analytics hold after each step. One test registers a shop and meets the unpaid path. It
 * then marks the server paid, sets an MPIN, logs out, and logs back in with a wrong PIN and then
 * the right one. The other test walks from the landing to sign-up, back again, and through sign-in
 * to the user picker. Each test starts its own server and stops it in finally, and every wait goes
 * through the helpers at the bottom, which poll for up to 10 seconds.
 */
package com.valnenor.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.valnenor.app.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-up and login through MainActivity and AppNav: the landing, sign-up, unpaid -> subscribe, MPIN set-up, log out, MPIN login. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = TestShop.composeRule()

    @Test fun registerThenMpinLoginLogoutAndWrongPin() {
        val server = TestShop.start()
        try {
            compose.waitForText("Create Workspace")
            compose.onNodeWithText("Create Workspace").performClick()
            compose.waitForText("Shop name")
            // Fields are found by their label text, so these keys must match the labels the
            // register screen gives its fields.
            mapOf("Shop name" to "Test Tyres", "Workspace (subdomain)" to TestShop.SUBDOMAIN, "Owner name" to TestShop.OWNER,
                "Mobile" to "9876543210", "Email" to "owner@test.example").forEach { (field, v) ->
                compose.onNodeWithText(field).performTextInput(v)
            }
            // The register form scrolls, so the button is scrolled into view before the click.
            compose.onNodeWithText("Register").performScrollTo().performClick()
            // The new shop is unpaid: login's user list is answered 402, which lands on "subscribe".
            compose.waitForText("Subscription expired")
            assertEquals(TestShop.SUBDOMAIN, Prefs.subdomain)
            // Marking the shop paid before logging out lets the next login receive the user list
            // instead of the 402.
            server.markPaid()
            compose.onNodeWithText("Log out").performClick()

            // The new owner has no MPIN yet, so picking them leads to the New and Confirm MPIN
            // form.
            pickOwner()
            compose.onNodeWithText("New MPIN").performTextInput(TestShop.PIN)
            compose.onNodeWithText("Confirm MPIN").performTextInput(TestShop.PIN)
            compose.onNodeWithText("Set MPIN").performClick()
            compose.waitForDashboard()
            assertTrue(Prefs.isLoggedIn)
            assertEquals("Owner", Prefs.role)
            assertEquals("Owner", Firebase.analytics.userProperties["role"])
            // The device token reaches the server asynchronously, so the test polls instead of
            // asserting at once.
            compose.waitUntil(10_000) { server.deviceTokens.isNotEmpty() }

            compose.onNodeWithContentDescription("Log out").performClick()
            // Logging out must clear the role user property that login set.
            assertEquals(null, Firebase.analytics.userProperties["role"])
            pickOwner()
            compose.onNodeWithText("MPIN").performTextInput("9999")
            compose.onNodeWithText("Log in").performClick()
            // A wrong PIN must show the error and leave Prefs.isLoggedIn false.
            compose.waitForText("Invalid MPIN")
            assertTrue(!Prefs.isLoggedIn)
            // Replacement rather than input, so the wrong digits are not left in front of the
            // right ones.
            compose.onNodeWithText("MPIN").performTextReplacement(TestShop.PIN)
            compose.onNodeWithText("Log in").performClick()
            compose.waitForDashboard()
            assertEquals(TestShop.OWNER, Prefs.userName)
        } finally {
            server.stop()
        }
    }

    @Test fun landingOpensRegisterAndSignIn() {
        val server = TestShop.start()
        try {
            compose.waitForText("Create Workspace")
            compose.onNodeWithText("Create Workspace").performClick()
            compose.waitForText("Shop name")
            // Back from sign-up must return to the landing, which offers Sign In.
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForText("Sign In")
            compose.onNodeWithText("Sign In").performClick()
            compose.waitForText("Enter your workspace")
            compose.onNodeWithText("Workspace (subdomain)").performTextInput("othershop")
            compose.onNodeWithText("Continue").performClick()
            // A workspace name the test server never registered still reaches the user picker, and
            // the typed name is what Prefs keeps.
            compose.waitForText("Who is signing in?")
            assertEquals("othershop", Prefs.subdomain)
        } finally {
            server.stop()
        }
    }

    /**
     * Waits for the owner in the user list, taps it, then waits for the per-user login form,
     * recognised by its "Choose another user" text.
     */
    private fun pickOwner() {
        compose.waitForText(TestShop.OWNER)
        compose.onNodeWithText(TestShop.OWNER).performClick()
        compose.waitForText("Choose another user")
    }
}

/**
 * Polls the semantics tree because screens appear after asynchronous loading; waitUntil fails the
 * test if 10 seconds pass first.
 */
private fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/**
 * Requires a selected Dashboard node, so a "Dashboard" label that is present but not selected does
 * not end the wait.
 */
private fun ComposeTestRule.waitForDashboard() =
    waitUntil(10_000) { onAllNodes(hasText("Dashboard") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
