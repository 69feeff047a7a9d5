/*
 * Base class for the screen tests. A rule chain starts a logged-in shop server before the compose
 * rule launches the activity, and stops the server after the activity closes. Helpers find nodes
 * by exact text, field label or test tag, scroll them into view when they sit in a scrolling
 * container, and replace the contents of text fields. vehicle and job seed data through Repo in
 * the same shape the New Job screen produces, so a test can begin from existing bills.
 */
package com.valnenor.app.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.valnenor.app.TestShop
import com.valnenor.app.data.BillItem
import com.valnenor.app.data.CreateServiceRequest
import com.valnenor.app.data.RegisterVehicleRequest
import com.valnenor.app.data.Repo
import com.valnenor.stubs.ShopServer
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/** MainActivity with the owner of a paid stand-in shop logged in, and the few steps the screen tests share. */
abstract class ShopScreenTest {
    protected lateinit var server: ShopServer
    /**
     * Each test gets a new server, stopped only after the activity has closed, since this is the
     * outer rule.
     */
    private val shop = object : ExternalResource() {
        override fun before() { server = TestShop.ownerLoggedIn() }
        override fun after() = server.stop()
    }
    protected val compose = TestShop.composeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(shop).around(compose)

    /**
     * Polls for up to 10 s until some node's whole text equals the given text. It passes when any
     * node matches, whereas click fails if more than one does.
     */
    protected fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    protected fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    protected fun click(text: String) = compose.onNodeWithText(text).shown().performClick()
    /**
     * Matches a node that accepts text input and whose label or content equals the given text
     * exactly. It is open so that a subclass can match fields differently.
     */
    protected open fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    protected fun type(label: String, value: String) = field(label).typeIn(value)
    protected fun typeTag(tag: String, value: String) = compose.onNodeWithTag(tag).typeIn(value)
    /**
     * Clears the field first, so the value replaces what it held. An empty value just leaves the
     * field cleared.
     */
    private fun SemanticsNodeInteraction.typeIn(value: String) {
        shown(); performTextClearance(); if (value.isNotEmpty()) performTextInput(value)
    }
    /** Scrolls the node into view when it sits in a scrolling container. */
    protected fun SemanticsNodeInteraction.shown() =
        apply { if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo() }
    protected fun <T> repo(call: suspend () -> T) = TestShop.call { call() }

    /** A category and a vehicle registered as New Job registers it; returns the vehicle id. */
    protected fun vehicle(plate: String, customer: String, mobile: String, category: String = "Car"): Int = repo {
        // Reuses the category of that name, or else creates one at rate 400. The !! throws if Repo
        // returns no data.
        val cat = Repo.categories().data!!.find { it.categoryName == category }?.id
            ?: Repo.createCategory(category, 400.0).data!!.id
        // Every vehicle made this way is a Maruti Swift.
        Repo.registerVehicle(RegisterVehicleRequest(plate, "Maruti", "Swift", cat, customer, mobile)).data!!.vehicleId
    }

    /** A one-line job as New Job creates it; returns the bill id. */
    protected fun job(vehicleId: Int, amount: Double, payment: String? = null): Int = repo {
        // Creates one Wheel alignment line of quantity 1, priced at amount. With no payment method
        // the bill stays pending.
        Repo.createService(CreateServiceRequest(vehicleId, null, payment, false, null, null,
            listOf(BillItem("Wheel alignment", 1, amount, amount)))).data!!.billId
    }
}
