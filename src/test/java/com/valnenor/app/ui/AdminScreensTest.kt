/*
 * Drives the owner's admin screens through the UI, then reads the result back through Repo, so
 * each test checks both what the screen shows and what the server stored. Navigation goes through
 * the Menu tab via open. Fields are found by their set-text action plus a label or a sibling text.
 * The logo picker is answered by taking the activity's started-for-result intent from
 * Robolectric's shadow and returning a file. waitFor, click, type, repo and server come from
 * ShopScreenTest and this package's shared helpers.
 */
package com.valnenor.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import com.valnenor.app.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Base64

/** Settings, Price Masters and Categories as the owner, from MainActivity against the shop stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdminScreensTest : ShopScreenTest() {
    /**
     * Each step waits for its text before clicking, since the menu entries exist only once the
     * tab's content has composed.
     */
    private fun open(menuItem: String) {
        waitFor("Menu"); compose.onNodeWithText("Menu").performClick()
        waitFor(menuItem); compose.onNodeWithText(menuItem).performClick()
    }
    /** The settings labels carry hints ("GSTIN (optional)"), so a label matches by part of its text. */
    override fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))
    /**
     * Finds a switch by the text that shares its parent, because the rows give the switch no label
     * of its own.
     */
    private fun toggleNextTo(text: String) = compose.onNode(isToggleable() and hasAnySibling(hasText(text)))
    /**
     * Same sibling matching for editable fields, used for price rows whose amount field sits
     * beside the charge name.
     */
    private fun fieldNextTo(text: String) = compose.onNode(hasSetTextAction() and hasAnySibling(hasText(text)))

    /** Answers the logo picker (GetContent) with a file, as the system picker would. */
    private fun pickImage(bytes: ByteArray) {
        // Waits until the click has actually launched the picker; peek leaves the request queued
        // so the next line can take it.
        compose.waitUntil(5_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The bytes go to a temp file, returned as a file URI in the result intent's data, as a
        // GetContent result carries it.
        val file = File.createTempFile("logo", ".png").apply { writeBytes(bytes); deleteOnExit() }
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun settingsSavesProfileGstFormatScanAndLogo() {
        open("Settings"); waitFor("SHOP DETAILS")
        field("Shop name").performTextClearance()
        // Saving with a cleared name first checks the required-field message before any valid
        // save.
        click("Save Details"); waitFor("Shop name is required.")

        type("Shop name", "Valne Tyres")
        // The GSTIN is typed in lower case and read back later as 29ABCDE1234F1Z5, so it is
        // upper-cased somewhere between entry and display.
        type("GSTIN", "29abcde1234f1z5")
        click("GST Regular"); type("GST rate", "12")
        click("Save Details"); waitFor("Shop details saved.")
        // Read back: leave the screen and open it again.
        compose.onNodeWithContentDescription("Back").performClick()
        open("Settings"); waitFor("SHOP DETAILS")
        field("Shop name").assertTextContains("Valne Tyres")
        field("GSTIN").assertTextContains("29ABCDE1234F1Z5")
        field("GST rate").assertTextContains("12")
        // The rate is also checked through Repo, so a value kept only in the screen's local state
        // would fail.
        assertEquals(12.0, repo { Repo.getGst() }.data!!.gstRate, 0.0)

        // The format cards can sit below the fold: the first Classic match is scrolled into view
        // before the click.
        compose.onAllNodesWithText("Classic")[0].performScrollTo().performClick(); waitFor("Print format saved.")
        assertEquals("classic", repo { Repo.billFormat() }.data!!.billFormat)

        compose.onNodeWithText("10 left").assertExists()
        toggleNextTo("Number-plate scan").performScrollTo().performClick()
        // The switch is confirmed from the server first and then from the UI, so the toggle is
        // known to be saved, not just flipped.
        compose.waitUntil(10_000) { repo { Repo.scanStatus() }.data?.enabled == true }
        toggleNextTo("Number-plate scan").assertIsOn()

        val png = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")
        // Appending 2 MiB of zero bytes to a valid image puts it over the limit and the screen
        // rejects it; the bare image then uploads.
        click("Upload Logo"); pickImage(png + ByteArray(2 * 1024 * 1024)); waitFor("Image must be under 2 MB.")
        click("Upload Logo"); pickImage(png); waitFor("Logo updated.")
        val url = repo { Repo.logoUrl() }.data!!.logoUrl!!
        // The stored URL must live under /logo/ on the test server's own domain; passing url as
        // the message prints it on failure.
        assertTrue(url, url.startsWith("http://${server.domain}/logo/"))
        compose.onNodeWithContentDescription("Shop logo").assertExists()
        compose.onNodeWithText("Replace Logo").assertExists()
    }

    @Test fun mastersEditAndAdd() {
        // Seeding gives the screen rows to edit, including Call-out charge at 200, which the next
        // lines assert before changing it.
        repo { Repo.seedMasters() }
        open("Price Masters"); waitFor("Call-out charge")
        // 250.75 checks that a decimal amount survives the round trip to the server.
        fieldNextTo("Call-out charge").assertTextContains("200").run { performTextClearance(); performTextInput("250.75") }
        // Flipping the row's switch deactivates the charge; the Repo check below expects isActive
        // false next to the new amount.
        toggleNextTo("Call-out charge").performClick()
        // Several rows carry a Save icon; the test clicks the first enabled one, taking it to be
        // the edited Call-out row.
        compose.onAllNodesWithContentDescription("Save").filter(isEnabled()).onFirst().performClick()
        waitFor("Saved"); fieldNextTo("Call-out charge").assertTextContains("250.75")
        val callOut = repo { Repo.masters() }.data!!.flatMap { it.groups }.flatMap { it.items }.first { it.chargeName == "Call-out charge" }
        assertEquals(250.75 to false, callOut.amount to callOut.isActive)

        compose.onNodeWithContentDescription("Add").performClick()
        type("Group", "call_out"); type("Amount", "300.5")
        // Adding with no charge name checks the validation message before the real add.
        compose.onNodeWithText("Add").performClick(); waitFor("Enter a charge name")
        type("Charge name", "Night call-out")
        compose.onNodeWithText("Add").performClick(); waitFor("Added Night call-out")
        waitFor("Night call-out")
        // The new charge is looked up under the wheel_alignment service type and the call_out
        // group typed in the dialog.
        val group = repo { Repo.masters() }.data!!.first { it.serviceType == "wheel_alignment" }.groups.first { it.group == "call_out" }
        assertEquals(300.5, group.items.first { it.chargeName == "Night call-out" }.amount, 0.0)
    }

    /**
     * Walks one category through add, edit, adding a charge, editing it, removing it and
     * deactivating, ending on the empty-state text again.
     */
    @Test fun categoryAndItsCharges() {
        open("Categories"); waitFor("No categories yet. Tap + to add one.")
        compose.onNodeWithContentDescription("Add category").performClick()
        type("Category name", "Car"); type("Alignment rate", "500")
        // waitGone on the dialog title makes sure the save closed the dialog before the list is
        // checked.
        compose.onNodeWithText("Save").performClick(); waitGone("New Category"); waitFor("Car")

        compose.onNodeWithText("Car").performClick(); waitFor("+Charge")
        compose.onNodeWithText("Edit").performClick()
        type("Category name", "SUV"); type("Alignment rate", "650")
        compose.onNodeWithText("Save").performClick(); waitGone("Edit Category"); waitFor("₹650")

        compose.onNodeWithText("+Charge").performClick()
        type("Charge name", "Nitrogen"); type("Amount", "40.5")
        compose.onNodeWithText("Save").performClick(); waitGone("Add Charge"); waitFor("Nitrogen")
        // Reopening the charge checks that its stored 40.5 fills the edit form.
        compose.onNodeWithContentDescription("Edit").performClick(); field("Amount").assertTextContains("40.5")
        type("Charge name", "Nitrogen fill"); type("Amount", "60")
        compose.onNodeWithText("Save").performClick(); waitGone("Edit Charge"); waitFor("Nitrogen fill")
        val suv = repo { Repo.categories() }.data!!.single()
        // The amount is compared as a string, so typing 60 must come back as the Double 60.0.
        assertEquals(listOf("SUV", "Nitrogen fill", "60.0"), listOf(suv.categoryName, suv.charges.single().chargeName, "${suv.charges.single().amount}"))

        compose.onNodeWithContentDescription("Remove").performClick(); waitFor("No charges.")
        assertEquals(0, repo { Repo.categories() }.data!!.single().charges.size)
        compose.onNodeWithText("Deactivate").performClick(); waitFor("Deactivate \"SUV\"?")
        // The row's button and the dialog's confirm button both read Deactivate; onLast picks the
        // dialog's.
        compose.onAllNodesWithText("Deactivate").onLast().performClick()
        waitFor("No categories yet. Tap + to add one.")
    }
}
