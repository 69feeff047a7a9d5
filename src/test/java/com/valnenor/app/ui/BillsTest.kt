/*
 * Runs the bill screens from MainActivity against a ShopServer seeded with one pending ₹450 bill.
 * It then checks each bill action's effect outside the UI: the MediaStore row of a saved PDF, the
 * ESC/POS job received by a PrintAgentStub, and the WhatsApp intent. The rule chain starts the
 * server and seeds the bill before the compose rule launches the activity, and it stops the server
 * after the activity is done. repo, seedBill and ShopScreens are internal so the package's other
 * screen tests can share them.
 */
package com.valnenor.app.ui

import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.google.gson.Gson
import com.valnenor.app.MainActivity
import com.valnenor.app.TestShop
import com.valnenor.app.core.Prefs
import com.valnenor.app.data.*
import com.valnenor.stubs.PrintAgentStub
import com.valnenor.stubs.ShopServer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Lets screen tests run Repo calls from the test thread while the main looper keeps being pumped.
 */
internal fun <T> repo(call: suspend () -> T) = TestShop.call { call() }

/** One pending ₹450 bill for KA01AB1234 (Asha Rao, 98765 43210) with FL camber -0.5 → 0.1; returns its id. */
internal fun seedBill(): Int {
    // The category id is read back from categories() and the first entry taken, so the id comes
    // from the server's list.
    val cat = repo { Repo.createCategory("Car", 450.0); Repo.categories() }.data!!.first().id
    val v = repo { Repo.registerVehicle(RegisterVehicleRequest("KA01AB1234", "Maruti", "Swift", cat, "Asha Rao", "98765 43210")) }
    fun readings(camber: Double) = Gson().toJson(WheelAlignmentReadings(FL = WheelMeasurement(camber = camber)))
    // Both reading sets are stored, which bill detail shows as "-0.5 → 0.1" for the front-left
    // camber.
    return repo { Repo.createService(CreateServiceRequest(v.data!!.vehicleId, "Ravi", null, true, readings(-0.5), readings(0.1),
        listOf(BillItem("Wheel alignment", 1, 450.0, 450.0)))) }.data!!.billId
}

/** Shared steps of the screen tests that start logged in as the owner with one seeded bill. */
internal class ShopScreens(val compose: AndroidComposeTestRule<*, MainActivity>) {
    /**
     * Twenty seconds is the shared limit for these screens; substring lets a check match part of a
     * longer label.
     */
    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    fun waitGone(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    fun click(text: String) {
        waitFor(text)
        // onLast clicks the final match in the semantics tree. performScrollTo throws for a node
        // with no scrollable ancestor, so runCatching lets such nodes be clicked where they are.
        compose.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * Clears before typing, so the field ends holding exactly value; the label matches by part of
     * its text, as labels may carry hints.
     */
    fun type(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))
        .apply { runCatching { performScrollTo() } }.run { performTextClearance(); performTextInput(value) }
    fun tab(label: String) {
        // Requiring the Tab role keeps a bottom-bar tab apart from other nodes with the same text,
        // such as a list group named Today.
        val tab = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        compose.waitUntil(20_000) { compose.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(tab).performClick()
    }
    fun menu(item: String) { tab("Menu"); waitFor(item); compose.onNodeWithText(item).performClick() }
}

/** Bills, bill detail and the bill actions, from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BillsTest {
    private lateinit var server: ShopServer
    private var billId = 0
    private val shop = object : ExternalResource() {
        // Seeding in the outer rule, before the activity starts, means the first Bills load
        // already lists the bill.
        override fun before() { server = TestShop.ownerLoggedIn(); billId = seedBill() }
        override fun after() = server.stop()
    }
    private val compose = TestShop.composeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(shop).around(compose)
    private val ui = ShopScreens(compose)

    @Test fun pendingBillShowsUpiQrForItsAmountAndSettlesAsCash(): Unit = with(ui) {
        tab("Bills"); waitFor("Pending Settlement (1)")
        click("UPI"); waitFor("No UPI ID set", substring = true); click("Cancel")
        repo { Repo.updateProfile(ShopProfile(shopName = "Test Tyres", mobile = "9876543210", upiVpa = "testtyres@upi")) }
        click("UPI"); waitFor("testtyres@upi")
        compose.onNodeWithText("Pay by UPI  ·  ₹450.00").assertExists()
        compose.onNodeWithContentDescription("UPI QR code").assertExists()
        // upiUri is checked directly: the @ in the VPA becomes %40, the space in the name becomes
        // +, and 450.0 is written with two decimals.
        assertTrue(upiUri("testtyres@upi", "Test Tyres", 450.0, "Bill KA01AB1234").contains("pa=testtyres%40upi&pn=Test+Tyres&am=450.00&cu=INR"))
        click("Cancel")

        // Settling as Cash removes the bill from the pending group; the Today group then shows it
        // with its payment method.
        click("Cash"); waitGone("Pending Settlement (1)")
        click("Today"); waitFor("KA01AB1234 · Cash")
        assertTrue(repo { Repo.billDetail(billId) }.data!!.isPaid)
    }

    @Test fun billDetailShowsLinesReadingsChangesPaymentAndCancelsWithReason(): Unit = with(ui) {
        tab("Bills"); waitFor("Today"); click("Today")
        // The customer's name appears twice here; the wait is for both, and click then takes the
        // last.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Asha Rao").fetchSemanticsNodes().size == 2 }
        click("Asha Rao"); waitFor("Bill #1")
        listOf("Wheel alignment", "Grand Total", "-0.5 → 0.1", "Payment Method  ·  Pending").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Technician: Ravi", substring = true).assertExists()

        click("Card"); waitFor("Payment Method  ·  Settled")
        // Cancelling requires a reason; the Cancelled group then lists the bill with its method
        // and status.
        click("Return / Cancel Bill"); type("Reason", "Wrong vehicle"); click("Confirm")
        waitFor("Cancelled"); click("Cancelled"); waitFor("KA01AB1234 · Card · Cancelled")
        click("Asha Rao"); waitFor("Reason: Wrong vehicle")
        // The detail records who cancelled the bill, which is the logged-in owner.
        compose.onNodeWithText("By ${TestShop.OWNER}").assertExists()
    }

    @Test fun technicianSeesOnlyTodayWhileOwnerSeesEveryGroup(): Unit = with(ui) {
        tab("Bills"); waitFor("This Month"); compose.onNodeWithText("Today").assertExists()
        // The technician is added and logged in through Repo; the open screen does not change
        // until Bills is composed again.
        server.addTechnician("Tina Tech"); TestShop.loginAs("Tina Tech")
        // Leaving and coming back composes Bills afresh, now for the technician.
        tab("Dashboard"); tab("Bills"); waitFor("1 bills")
        compose.onNodeWithText("Today").assertExists()
        listOf("Yesterday", "This Month").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test fun billActionsSavePdfPrintThroughAgentAndOpenWhatsAppForCleanedNumber(): Unit = with(ui) {
        tab("Bills"); waitFor("Pending Settlement (1)")
        compose.onNodeWithContentDescription("PDF").performClick()
        val resolver = compose.activity.contentResolver
        compose.waitUntil(20_000) { shadowOf(resolver).updateStatements.isNotEmpty() }   // IS_PENDING cleared: written
        // The last insert is the PDF's row; its display name combines the plate and bill number.
        val insert = shadowOf(resolver).insertStatements.last()
        assertEquals("KA01AB1234-1.pdf", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // Robolectric keeps MediaStore rows as files; this is the activity's first insert, so row 1.
        val saved = resolver.openInputStream(ContentUris.withAppendedId(insert.uri, 1))!!.use { it.readBytes() }
        // The stand-in's PDF of this bill (each save gets a fresh trailer ID, so title and text are compared).
        fun pdf(b: ByteArray) = Loader.loadPDF(b).use { it.documentInformation.title + "\n" + PDFTextStripper().getText(it) }
        // The saved file's title line must name bill 1, and its title and text must match the PDF
        // that Repo fetches for printing.
        assertTrue(pdf(saved).startsWith("Bill 1\n"))
        assertEquals(pdf(repo { Repo.billPdfBytes(billId, "print") }!!), pdf(saved))

        // use stops the agent stub when the block ends; Prefs routes printing to it as an 80 mm
        // thermal printer named Counter on the loopback address.
        PrintAgentStub(listOf("Counter")).use { agent ->
            Prefs.printMode = "thermal80"; Prefs.printTransport = "agent"
            Prefs.printAgentHost = "127.0.0.1"; Prefs.printAgentPort = agent.port; Prefs.printAgentPrinter = "Counter"
            compose.onNodeWithContentDescription("Print").performClick()
            compose.waitUntil(30_000) { agent.jobs.isNotEmpty() }
            val job = agent.jobs.single()
            assertEquals("/print" to "Counter", job.endpoint to job.printerName)
            val escPos = job.data.single()
            assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 72, 0), escPos.copyOf(8))   // ESC @, GS v 0 at 576 dots
            // Skips the first 16 bytes and requires a non-zero byte after them, so the printed
            // raster is not blank.
            assertTrue("the receipt has dark dots", escPos.drop(16).any { it != 0.toByte() })
        }

        compose.onNodeWithContentDescription("WhatsApp").performClick(); waitFor("Send via WhatsApp")
        // The dialog is prefilled with the seeded mobile "98765 43210" with its space removed.
        compose.onNode(hasSetTextAction()).assertTextContains("9876543210")
        // A five-digit number is refused before any activity starts.
        type("WhatsApp number", "98765"); click("Send"); waitFor("Enter a valid mobile number")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (app.nextStartedActivity != null) Unit   // drop the start's permission request
        // "+91 98765-43210" is stripped to its digits, giving 919876543210 in the wa.me link.
        type("WhatsApp number", "+91 98765-43210"); click("Send")
        compose.waitUntil(20_000) { app.peekNextStartedActivity() != null }
        assertEquals("https://wa.me/919876543210", app.nextStartedActivity.dataString)
    }
}
