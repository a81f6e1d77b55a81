/*
 * Drives BasketManager's shared basket against a fresh Backend and the default Realm, and checks
 * the line list after each step. lines() renders each line as item/parentLineNo/quantity in lineNo
 * order, so every deposit line shows the number of the line it belongs to. Every change reports
 * through a BasketCallback, here an Outcome that records which path ran, and tests that go through
 * the server wait on its done flag. The Realm is opened after the Backend starts and is closed
 * before the Backend stops.
 */
package com.aldatix.managers

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.aldatix.Backend
import com.aldatix.models.DepositReference
import com.aldatix.models.Item
import com.aldatix.models.SalesHeader
import com.aldatix.models.SalesLine
import com.aldatix.shared.utils.Utils
import com.android.volley.Response
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.str

@RunWith(RobolectricTestRunner::class)
class BasketManagerTest {
    private lateinit var backend: Backend
    private lateinit var realm: Realm

    /**
     * Sets done on both paths so that Backend.idleUntil can wait for either one; success keeps the
     * optional message, and failure keeps the BasketResult's message.
     */
    private class Outcome : BasketCallback {
        var done = false
        var message: String? = null
        var failure: String? = null
        override fun onSuccess(message: String?) { done = true; this.message = message }
        override fun onFailure(failure: BasketManager.BasketResult) { done = true; this.failure = failure.message }
    }

    @Before
    fun start() {
        backend = Backend()
        realm = Realm.getDefaultInstance()
    }

    @After
    fun stop() {
        realm.close()
        backend.stop()
    }

    private fun item(id: String) = realm.where(Item::class.java).equalTo("id", id).findFirst()!!
    private fun unit(item: Item, code: String) = item.itemUnitOfMeasures!!.first { it.code == code }
    private fun lines() = BasketManager.salesLines.sortedBy { it.lineNo }.map { "${it.item?.id}/${it.parentLineNo}/${it.quantity}" }
    /**
     * Adds the quantity in the given unit, PCS unless another is named, and returns the Outcome;
     * the tests read its failure straight after the call.
     */
    private fun add(id: String, quantity: Double, code: String = "PCS") =
        Outcome().also { BasketManager.increaseItem(item(id), quantity, unit(item(id), code), completion = it) }

    @Test
    fun changesLinesWithTheirDepositLines() {
        val water = item("1001")
        val case = unit(water, "CASE")
        assertNull(add("1001", 2.0, "CASE").failure)
        assertEquals(listOf("1001/0/2.0", "1011/10000/12.0", "1012/10000/2.0"), lines())
        // The add is announced by a broadcast whose action is BASKET_ACTION.
        assertEquals("BASKET_ACTION", shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last().action)
        add("1001", 1.0, "CASE")
        BasketManager.decreaseItem(water, 2.0, case, completion = Outcome())
        // Three cases less two leave one, and both deposit lines shrink with it, to 6 and 1.
        assertEquals(listOf("1001/0/1.0", "1011/10000/6.0", "1012/10000/1.0"), lines())
        add("1001", 3.0)
        BasketManager.setItem(water, 5.0, case, completion = Outcome())
        // The loose pieces form a line of their own with its own deposit, while setItem sets the
        // case line to 5 outright, giving 30 and 5 deposit units.
        assertEquals(listOf("1001/0/5.0", "1011/10000/30.0", "1012/10000/5.0", "1001/0/3.0", "1011/20002/3.0"), lines())
        BasketManager.setItem(water, 0.0, case, completion = Outcome())
        // Setting the quantity to zero removes the case line together with its deposit lines.
        assertEquals(listOf("1001/0/3.0", "1011/20002/3.0"), lines())
        // Deleting the remaining parent line also removes its deposit line, which leaves the
        // basket empty.
        BasketManager.deleteLine(BasketManager.salesLines.first { it.parentLineNo == 0 }, Outcome())
        assertEquals(emptyList<String>(), lines())
    }

    @Test
    fun countsOnlyWholeDepositPacks() {
        // With the deposit pack D1 at 20 pieces, 19 pieces do not make a whole pack, so no deposit
        // line is added.
        realm.executeTransaction { realm.where(DepositReference::class.java).equalTo("id", "D1").findFirst()!!.quantity = 20 }
        add("1001", 19.0)
        assertEquals(listOf("1001/0/19.0"), lines())
    }

    @Test
    fun mergesLinesOfTheSameItemAndUnit() {
        val juice = item("1003")
        add("1003", 2.0)
        // A second line for the same item and unit is put straight into the list inside a
        // transaction, and merging sums 2 and 3 into one line of 5.
        realm.executeTransaction { BasketManager.salesLines.add(SalesLine.initWithItem(juice, unit(juice, "PCS"), 20000, 3.0)) }
        BasketManager.mergeLinesWithSameItems()
        assertEquals(listOf("1003/0/5.0"), lines())
    }

    @Test
    fun refusesWhatTheRulesForbid() {
        realm.executeTransaction { item("1008").isHidden = true }
        assertEquals(TranslationManager.translate("YouCannotAddThisItemToBasket"), add("1008", 1.0).failure)
        assertEquals(TranslationManager.translate("ItemIsOutOfStock"), add("1007", 1.0).failure)
        // The basket is empty at this point, and validation answers with the negative-amount text.
        assertEquals(TranslationManager.translate("OrderCannotHaveNegativeAmount"), BasketManager.validateSalesHeader())
        add("1003", 1.0)
        // One piece of 1003 is below the minimum order value, which the message appends as 50.00€.
        assertEquals(TranslationManager.translate("OrderCannotHasLessThanMinimumAmount") + " 50.00€", BasketManager.validateSalesHeader())
        realm.executeTransaction { Utils.customer!!.creditLimitLCY = 1201.0 }
        // Once the credit limit is 1201.0, a second piece is refused and the basket keeps its one
        // piece.
        assertEquals(TranslationManager.translate("InsufficientBalance"), add("1003", 1.0).failure)
        assertEquals(listOf("1003/0/1.0"), lines())
    }

    @Test
    fun changesALineThatTheStockOrCreditNoLongerCovers() {
        add("1003", 2.0)
        // Half the gross amount of two pieces is the gross amount of one piece.
        val gross = BasketManager.salesHeader.grossAmount / 2
        // The limit leaves room for 3.5 pieces above the balance, so a third piece still fits.
        realm.executeTransaction { Utils.customer!!.creditLimitLCY = Utils.customer!!.balance!! + 3.5 * gross }
        assertNull(add("1003", 1.0).failure)
        realm.executeTransaction { item("1003").inventoryQuantity = 0 }
        val lowered = Outcome()
        // With stock at zero, lowering the quantity is still accepted, and the line goes from 3 to
        // 2.
        BasketManager.decreaseItem(item("1003"), 1.0, unit(item("1003"), "PCS"), completion = lowered)
        assertNull(lowered.failure)
        assertEquals(listOf("1003/0/2.0"), lines())
    }

    @Test
    fun parksTheBasketAndContinuesIt() {
        add("1003", 2.0)
        val parked = Outcome()
        BasketManager.sendParkedHeaderToServer(BasketManager.salesHeader, parked)
        // Parking goes through the server, so the test waits for the callback.
        Backend.idleUntil { parked.done }
        assertEquals("The order was parked", parked.message)
        val id = backend.server.data.rows("parkedOrders").single().str("id")!!
        // Right after parking, the parked header is not in the local Realm; it appears only after
        // the parked orders and their lines are fetched below.
        assertEquals(0, realm.where(SalesHeader::class.java).equalTo("id", id).count())
        Backend.call<String?> { ok, _ -> Utils.apiRequest.getParkedOrders(realm, 1) { _, message -> ok(message) } }
        Backend.call<String?> { ok, _ -> Utils.apiRequest.getParkedOrderLines(realm, id) { ok(it) } }
        val header = realm.where(SalesHeader::class.java).equalTo("id", id).findFirst()!!
        assertEquals(SalesHeader.Status.Parked.value, header.status)
        // The customer's current header is loaded before continueOrder, which then makes the
        // parked header the basket.
        BasketManager.getSelectedCustomerSalesHeader(header.customerId!!)
        BasketManager.continueOrder(header)
        assertEquals(id, BasketManager.salesHeader.id)
        assertEquals(listOf("1003/0/2.0"), lines())
        // parked again, it is continued while the customer has no basket
        realm.executeTransaction { header.status = SalesHeader.Status.Parked.value }
        BasketManager.continueOrder(header)
        assertEquals(id, BasketManager.salesHeader.id)
    }

    @Test
    fun sendsTheOrderAndImportsPostedLines() {
        add("1001", 20.0, "CASE")
        val sent = Outcome()
        val owner = object : LifecycleOwner {
            // createUnsafe builds a registry without main-thread checks, and this owner is never
            // moved to another state.
            override val lifecycle = LifecycleRegistry.createUnsafe(this)
        }
        // The error listener rethrows, so a Volley error is thrown rather than dropped.
        BasketManager.sendSalesHeaderToServer(BasketManager.salesHeader, owner, null, sent, Response.ErrorListener { throw it })
        Backend.idleUntil { sent.done }
        val order = backend.server.data.rows("orders").last()
        assertEquals("Order ${order.str("id")} was received", sent.message)
        assertEquals("C10000", order.str("customerId"))
        val posted = Backend.call { ok, _ -> Utils.apiRequest.getOrderDetails("C10000", order.str("id")!!) { lines, _, _ -> ok(lines!!) } }
        val imported = Outcome()
        // The posted lines are imported back into the basket, which ends up with the 20-case line
        // and its deposits of 120 and 20.
        BasketManager.importProducts(posted, imported)
        assertNull(imported.failure)
        assertEquals(listOf("1001/0/20.0", "1011/10000/120.0", "1012/10000/20.0"), lines())
    }
}
