/*
 * Exercises Repo end to end over HTTP. Each test runs its Repo calls inside TestShop.call, which
 * executes the suspend functions off the main thread while the main looper keeps being pumped. The
 * tests follow a job from category to bill and PDFs, show an unpaid shop's refusal overriding a
 * cached copy, bound the cache fallback by Repo.TTL_LONG, and check that empty or failing replies
 * become errors. Tests share state through Prefs, Session, AppDb's cache and the valnenor.domain
 * system property, which TestShop.start repoints and partly resets.
 */
package com.valnenor.app.data

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.valnenor.app.TestShop
import com.valnenor.app.core.Prefs
import com.valnenor.app.core.Session
import com.valnenor.app.data.cache.AppDb
import com.valnenor.app.data.cache.CacheEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

/** Repo through Network against the shop server stand-in: the job flow, the 402 gate, the cache and errors. */
@RunWith(RobolectricTestRunner::class)
class RepoTest {

    /**
     * use closes the ShopServer when the block ends, so the server stops even when an assertion
     * fails.
     */
    @Test fun newJobBecomesBillWithPdf() = TestShop.ownerLoggedIn().use { TestShop.call {
        assertEquals("Owner", Prefs.role)
        val cat = Repo.createCategory("Car", 500.0).data!!
        assertTrue(Repo.addCharge(cat.id, "Balancing", 200.0).success)
        val vehicleId = Repo.registerVehicle(
            RegisterVehicleRequest("KA01AB1234", "Maruti", "Swift", cat.id, "Ravi", "9876543210")).data!!.vehicleId
        // defaultCharges builds the job's lines from the vehicle's category: the base rate 500.0
        // first, then the added Balancing charge 200.0, with source "category".
        val defaults = Repo.defaultCharges(vehicleId).data!!
        assertEquals("category", defaults.source)
        assertEquals(listOf(500.0, 200.0), defaults.items.map { it.amount })
        // The before-readings travel as a JSON string with only the front-left camber set; reading
        // that camber back from the bill shows the string was stored intact.
        val before = Gson().toJson(WheelAlignmentReadings(FL = WheelMeasurement(camber = -0.5, caster = 4.0, toe = 0.1)))
        val job = Repo.createService(CreateServiceRequest(vehicleId, "Tara", null, true, before, null, defaults.items)).data!!

        val bill = Repo.billDetail(job.billId).data!!
        assertEquals(job.billNumber, bill.billNumber)
        assertEquals(job.grandTotal, bill.grandTotal, 0.001)
        assertEquals("KA01AB1234", bill.vehicle?.licensePlate)
        assertEquals(defaults.items.map { it.itemName }, bill.items.map { it.itemName })
        assertFalse(bill.isPaid)
        assertEquals(-0.5, Gson().fromJson(bill.alignmentReadingsBefore, WheelAlignmentReadings::class.java).FL?.camber)
        // Only the first four bytes are compared: every PDF starts with the %PDF header, so this
        // proves each call returned a PDF body, not what the PDF says.
        assertEquals("%PDF", String(Repo.billPdfBytes(job.billId, intent = "print")!!, 0, 4))
        assertEquals("%PDF", String(Repo.receiptPdfBytes(job.billId, widthMm = 80)!!, 0, 4))
    } }

    /**
     * With paid = false the shop stays unpaid; a fresh dashboard entry is planted under the
     * subdomain-prefixed key Repo uses, so a fallback would find it.
     */
    @Test fun expiredSubscriptionIsNeverServedFromCache() = TestShop.start().use { server -> TestShop.call {
        TestShop.signUp(server, paid = false)
        val key = "${Prefs.subdomain}:dashboard"
        AppDb.cache().put(CacheEntry(key, Network.gson.toJson(DashboardData(todayCount = 5)), System.currentTimeMillis()))

        // The read must fail with no data, set subscriptionExpired and leave offline false: the
        // refusal is not treated as a network failure, so the cached todayCount of 5 is never
        // returned.
        val r = Repo.dashboard()
        assertFalse(r.success)
        assertNull(r.data)
        assertTrue(Session.subscriptionExpired)
        assertFalse(Session.offline)
    } }

    /**
     * This test does not wrap the server in use, because it closes the server partway through to
     * cut the connection.
     */
    @Test fun failedReadIsServedFromCacheWithinTtlOnly() = TestShop.call {
        val server = TestShop.ownerLoggedIn()
        Repo.createCategory("Truck", 900.0)
        val live = Repo.categories().data!!
        val key = "${Prefs.subdomain}:categories"
        // A successful live read writes its JSON to the cache; the raw CategoryName field shows
        // the entry holds the serialised server form.
        assertTrue(AppDb.cache().get(key)!!.json.contains("\"CategoryName\":\"Truck\""))
        server.close()

        val rescued = Repo.categories()
        assertTrue(rescued.success)
        assertEquals(live, rescued.data)
        assertTrue(Session.offline)
        // A read rescued from the cache marks Session offline and records the copy's age, which
        // must lie between 0 and TTL_LONG.
        assertTrue(Session.cacheAgeMillis in 0..Repo.TTL_LONG)

        val entry = AppDb.cache().get(key)!!
        // Backdating updatedAt to one millisecond past TTL_LONG makes the entry too old: the read
        // then fails, and the stale entry is removed from the cache.
        AppDb.cache().put(entry.copy(updatedAt = System.currentTimeMillis() - Repo.TTL_LONG - 1))
        assertFalse(Repo.categories().success)
        assertNull(AppDb.cache().get(key))
    }

    /**
     * A bare JDK HttpServer on port 0 takes any free port; every path answers with headers only
     * (length -1 means no body), with status 204, 200 or 500.
     */
    @Test fun emptyBodyAndBareErrorStatusAreErrors() = TestShop.call {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            when (ex.requestURI.path) {
                "/api/settings/upi" -> ex.sendResponseHeaders(204, -1)
                "/api/settings/profile" -> ex.sendResponseHeaders(200, -1)
                else -> ex.sendResponseHeaders(500, -1)
            }
            ex.close()
        }
        http.start()
        try {
            // Points the app's requests at this server through the same property that
            // TestShop.start sets.
            System.setProperty("valnenor.domain", "127.0.0.1:${http.address.port}")
            assertEquals("Empty response", Repo.getUpi().error)
            val profile = Repo.getProfile()
            assertFalse(profile.success)
            assertNull(profile.data)
            // A 500 with no body still yields an error whose text includes the status code.
            assertTrue(Repo.getGst().error!!.contains("500"))
        } finally { http.stop(0) }
    }

    /**
     * With a wrong MPIN, the login error is the server's own message, passed through unchanged.
     */
    @Test fun errorCarriesServerMessage() = TestShop.start().use { server -> TestShop.call {
        TestShop.signUp(server)
        val owner = Repo.getUsers().data!!.single()
        assertTrue(Repo.setupMpin(owner.id, TestShop.PIN).success)
        assertEquals("Invalid MPIN", Repo.login(owner.id, "0000").error)
    } }
}
