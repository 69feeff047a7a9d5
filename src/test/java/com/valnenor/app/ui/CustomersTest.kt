/*
 * Seeds two customers with their vehicles, then searches the Customers screen, expands one
 * customer and edits them, checking the validation message and the saved values shown in the list.
 */
package com.valnenor.app.ui

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Customers listed, filtered, expanded to their vehicle and edited by the owner. */
@RunWith(RobolectricTestRunner::class)
class CustomersTest : ShopScreenTest() {

    @Test fun listFilterExpandAndEdit() {
        vehicle("KA01AB1234", "Asha Rao", "9000000001")
        vehicle("KA02CD5678", "Bala Iyer", "9000000002")
        waitFor("Menu"); click("Menu"); waitFor("Customers"); click("Customers")
        waitFor("Asha Rao"); waitFor("Bala Iyer")

        // Lower-case ka02 matches the plate KA02CD5678, so the search ignores case and hides Asha
        // Rao.
        type("Search name, mobile or plate", "ka02"); waitGone("Asha Rao")
        click("Bala Iyer"); waitFor("KA02CD5678")
        compose.onNodeWithText("Maruti · Swift · Car").assertExists()

        compose.onNodeWithContentDescription("Edit").performClick(); waitFor("Edit customer")
        // An empty mobile is refused. The GSTIN typed in lower case later shows upper case, and
        // the count of one vehicle confirms the edit kept the customer's vehicle.
        type("Mobile", ""); click("Save"); waitFor("Mobile is required")
        type("Mobile", "9000000009"); type("Name", "Bala Iyengar"); type("GSTIN", "29abcde1234f1z5")
        click("Save"); waitGone("Edit customer"); waitFor("Bala Iyengar")
        compose.onNodeWithText("9000000009 · 1 vehicle(s)").assertExists()
        compose.onNodeWithText("GSTIN: 29ABCDE1234F1Z5").assertExists()
    }
}
