/*
 * Checks that Settings → Print stores the chosen target in Prefs, and that test pages and bill
 * prints reach a receiver on loopback. The three receivers are a raw TCP socket, an HTTP print
 * agent, and a bonded Bluetooth device. For each test, the ExternalResource logs an owner into a
 * fresh shop and seeds a bill. The PDF shadows let the bill's PDF render under Robolectric, and
 * native graphics mode gives the rasterized receipt real pixels.
 */
package com.valnenor.app.ui

import android.Manifest
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valnenor.app.TestShop
import com.valnenor.app.core.Prefs
import com.valnenor.stubs.PrintAgentStub
import com.valnenor.stubs.RawPrinterStub
import com.valnenor.stubs.ShopServer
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
import org.robolectric.shadows.ShadowBluetoothDevice

/** Settings → Print: the targets it keeps and the prints that reach the stand-in printers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintSettingsTest {
    private lateinit var server: ShopServer
    private val shop = object : ExternalResource() {
        // Each test gets a fresh logged-in shop, with seedBill run after login. The Bills step
        // later expects exactly one pending bill.
        override fun before() { server = TestShop.ownerLoggedIn(); seedBill() }
        override fun after() = server.stop()
    }
    private val compose = TestShop.composeRule()
    /**
     * The shop is the outer rule, so the server is up before the compose rule starts the activity,
     * and it is stopped only after the activity closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(shop).around(compose)
    private val ui = ShopScreens(compose)

    @Test fun tcpTargetIsKeptAndTestPageAndBillReachTheRawPrinter(): Unit = with(ui) {
        RawPrinterStub().use { printer ->
            menu("Settings"); click("Thermal 58 mm"); click("Wi-Fi printer (TCP :9100)")
            // The host has spaces around it and the port has a stray x after it. The Prefs check
            // that follows expects the trimmed host and the bare port number.
            type("Printer IP", " 127.0.0.1 "); type("Port", "${printer.port}x")
            assertEquals(listOf("thermal58", "tcp", "127.0.0.1", printer.port),
                listOf(Prefs.printMode, Prefs.printTransport, Prefs.printTcpHost, Prefs.printTcpPort))
            click("Test print"); waitFor("Test sent ✓")
            // received() waits up to 3 s for the connection to close before it returns the bytes.
            assertTrue(String(printer.received(), Charsets.US_ASCII).contains("ValneNor - printer OK"))

            // The bill print reads the target back from Prefs.
            tab("Bills"); waitFor("Pending Settlement (1)")
            compose.onNodeWithContentDescription("Print").performClick()
            // Two closed connections are expected: the test page, then the bill. The 30 s leaves
            // time to fetch, render and rasterize the receipt.
            compose.waitUntil(30_000) { printer.jobCount == 2 }
            // ESC @, then a GS v 0 raster 48 bytes (384 dots, 58 mm) wide: the rendered receipt.
            val rasterStart = byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0).toList()
            // Every 8-byte window is compared, so the header is found wherever the bill's bytes
            // begin after the test page's bytes.
            assertTrue(printer.received().toList().windowed(8).any { it == rasterStart })
        }
    }

    @Test fun agentPrintersAreListedOneIsKeptAndTheTestReachesTheAgent(): Unit = with(ui) {
        PrintAgentStub(listOf("Counter", "Kitchen")).use { agent ->
            menu("Settings"); click("Print Agent (network)"); waitFor("Agent not found at", substring = true)
            // With no host set, the app stops the test print itself. Nothing reaches the agent,
            // and the single-job check below relies on that.
            click("Test print"); waitFor("Enter the agent's IP address first.")
            type("Agent host", "127.0.0.1"); type("Port", "${agent.port}")
            // Refresh asks the agent for its printers, and both are listed.
            click("Refresh"); waitFor("Agent found — 2 printer(s).")
            click("Kitchen")
            assertEquals(listOf("agent", "127.0.0.1", agent.port, "Kitchen"),
                listOf(Prefs.printTransport, Prefs.printAgentHost, Prefs.printAgentPort, Prefs.printAgentPrinter))
            click("Test print"); waitFor("Test sent ✓")
            // The test page goes to the agent as images, addressed to the printer that was picked.
            assertEquals("/printimage" to "Kitchen", agent.jobs.single().let { it.endpoint to it.printerName })
        }
    }

    @Test fun bondedBluetoothPrinterIsListedChosenAndKept(): Unit = with(ui) {
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted first, because listing bonded devices by name requires
        // BLUETOOTH_CONNECT on recent Android versions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("RPP02N") }
        // The adapter's bonded set holds only this device, so Find printers reports one.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setBondedDevices(setOf(device))
        menu("Settings"); click("Thermal 80 mm"); click("Find printers")
        waitFor("1 paired device(s)."); click("RPP02N")
        assertEquals(listOf("bluetooth", "00:11:22:33:44:55", "RPP02N"),
            listOf(Prefs.printTransport, Prefs.printBtAddress, Prefs.printBtName))
        compose.onNodeWithText("Refresh").assertExists()
    }
}
