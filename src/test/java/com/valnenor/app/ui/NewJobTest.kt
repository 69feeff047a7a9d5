/*
 * Walks the New Job screen end to end on the logged-in shop from ShopScreenTest, mixing UI steps
 * with Repo calls that seed or read the server. The single test runs as one ordered sequence: a
 * category is seeded, an unknown plate is registered, a paid two-line job with readings is billed
 * and opened, and then the plate is found again, first by its exact number and then by a partial
 * search. Each step waits for text that appears only once the previous action has taken effect.
 */
package com.valnenor.app.ui

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valnenor.app.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A new plate registered, a job with two lines and readings created, its bill opened, the plate found again. */
@RunWith(RobolectricTestRunner::class)
class NewJobTest : ShopScreenTest() {

    @Test fun newVehicleJobBillAndRepeatLookup() {
        // The category must exist before the form opens, so that the Category dropdown can offer
        // SUV.
        repo { Repo.createCategory("SUV", 600.0) }
        waitFor("New Job"); click("New Job"); waitFor("Look up")
        click("Look up"); waitFor("Enter a vehicle number")

        // The plate is typed in lower case with spaces, but it is stored in upper case without
        // them, as KA05MX7777, which is the form the later lookups use.
        type("Vehicle number", "ka 05 mx 7777"); click("Look up")
        waitFor("New vehicle, not in the registry. Enter its details.")
        type("New make", "Tata"); type("New model", "Nexon"); type("Alignment rate (₹)", "650")
        click("Category"); waitFor("SUV"); click("SUV")
        type("Customer name", "Ravi Kumar"); type("Customer mobile", "9876500001")
        click("Register vehicle"); waitFor("Prefilled from category")
        // The 650 goes to the Tata/Nexon alignment model, while the first bill line below is
        // priced from the SUV category's 600.
        assertEquals(650.0, repo { Repo.alignmentModels() }.data!!.single { it.make == "Tata" }.models.single().rate, 0.0)
        compose.onNodeWithTag("item-name-0").assertTextContains("Wheel alignment")
        compose.onNodeWithTag("item-price-0").assertTextContains("600")

        click("+ Add line")
        typeTag("item-name-1", "Nitrogen fill"); typeTag("item-qty-1", "4"); typeTag("item-price-1", "30")
        // Without this switch the readings are not kept, and the bill shows no before → after
        // values.
        compose.onNodeWithTag("alignment-switch").shown().performClick()
        typeTag("before-FL-camber", "-0.8"); typeTag("after-FL-camber", "-0.2")
        typeTag("before-RR-toe", "0.3"); typeTag("after-RR-toe", "0.1")
        // Cash settles the bill when it is created. The total is 600 + 4 × 30 = 720.
        click("Cash"); click("Create Job")
        waitFor("Bill #1 created"); compose.onNodeWithText("Total ₹720").assertExists()

        click("Open bill"); waitFor("Bill #1"); waitFor("Nitrogen fill")
        compose.onNodeWithText("Wheel alignment").assertExists()
        compose.onNodeWithText("4 × ₹30.00").assertExists()
        // ₹720.00 can sit on more than one node, and a single-node lookup would fail on the
        // duplicate.
        assertTrue(compose.onAllNodesWithText("₹720.00").fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText("-0.8 → -0.2").shown().assertExists()
        compose.onNodeWithText("0.3 → 0.1").assertExists()

        // Back on New Job: the same plate is found, with the last bill's lines.
        compose.onNodeWithContentDescription("Back").performClick(); waitFor("Look up")
        type("Vehicle number", "KA05MX7777"); click("Look up")
        // The plate now has a bill, so that bill's lines, rather than the category's, fill the
        // form.
        waitFor("Prefilled from last bill")
        compose.onNodeWithText("KA05MX7777 · Tata / Nexon · Ravi Kumar").assertExists()
        compose.onNodeWithTag("item-name-1").assertTextContains("Nitrogen fill")
        compose.onNodeWithTag("item-qty-1").assertTextContains("4")

        // A search result can be picked as well.
        click("Change vehicle"); type("Vehicle number", "mx77"); click("Search")
        // The search upper-cases mx77 to MX77, which lies inside KA05MX7777.
        waitFor("KA05MX7777"); click("KA05MX7777")
        waitFor("KA05MX7777 · Tata / Nexon"); compose.onNodeWithText("Prefilled from last bill").assertExists()
    }
}
