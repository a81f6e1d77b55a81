/*
 * Drives the checkout screen, BasketOperationsActivity, under Robolectric against the Backend
 * loaded by BasketHost, and checks three things: what reaches the server's orders and parkedOrders
 * rows, what stays in the local Realm basket, and the screen's result. Each test fills the basket
 * with host.add first. It then opens checkout either straight from an Intent (checkout) or through
 * the basket tab's primary button (checkoutFromBasket), taps controls and answers dialogs with the
 * BasketHost helpers. Where work finishes asynchronously, it waits with idleUntil. After each
 * test, stop closes the host's Realm and stops its backend.
 */
package com.aldatix.basket.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import com.aldatix.AppHost
import com.aldatix.Backend.Companion.idleUntil
import com.aldatix.R
import com.aldatix.basket.BasketHost
import com.aldatix.basket.BasketHost.Companion.chooseRow
import com.aldatix.basket.BasketHost.Companion.confirm
import com.aldatix.basket.BasketHost.Companion.dialogView
import com.aldatix.basket.BasketHost.Companion.markedRows
import com.aldatix.basket.BasketHost.Companion.text
import com.aldatix.libraries.ui.components.inputs.EdfInputWithoutLabel
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.SalesHeader
import com.aldatix.models.UserWithoutAccount
import com.aldatix.shared.activities.BarcodeScannerActivity
import com.aldatix.shared.utils.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.str
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class BasketOperationsActivityTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own Backend, Realm
     * and online state.
     */
    private val host = BasketHost()

    @After
    fun stop() = host.stop()

    /**
     * Server order rows of C10000, the customer BasketHost loads; tests compare the count before
     * and after sending and read the newest with last().
     */
    private fun orders() = host.backend.server.data.rows("orders").filter { it.str("customerId") == "C10000" }

    /**
     * Opens checkout from an Intent holding only the app bar title, so any extras the basket
     * screen would add are absent here.
     */
    private fun checkout(): BasketOperationsActivity =
        Robolectric.buildActivity(BasketOperationsActivity::class.java, Intent().putExtra("appBarTitle", "40 Piece (1 Items)")).setup().get()

    /** The checkout screen as the basket's button opens it when no recommendations are asked for. */
    private fun checkoutFromBasket(): BasketOperationsActivity {
        // With recommendations off, the basket's primary button starts checkout directly; the
        // started intent is asserted to target BasketOperationsActivity.
        Utils.appSetting!!.basketRecommendationEnabled = false
        val (activity, basket) = host.openBasket()
        basket.requireView().findViewById<View>(R.id.btnPrimary).performClick()
        // Pops the intent the basket button started and builds checkout from it, so extras the
        // basket puts in come along.
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(BasketOperationsActivity::class.java.name, request.component!!.className)
        return Robolectric.buildActivity(BasketOperationsActivity::class.java, request).setup().get()
    }

    /**
     * Sending raises a confirmation that callers answer with confirm(); the minimum and offline
     * tests read the refusal message instead.
     */
    private fun send(screen: BasketOperationsActivity) = screen.findViewById<View>(R.id.btnSendOrder).performClick()

    @Test
    fun orderWithNotePriorityAndCheckedDateIsSentAndBasketArchived() {
        // Twenty of the default CASE unit is enough to be accepted, unlike the single PCS in the
        // minimum test.
        host.add("1001", 20.0)
        // Read before sending, because the id is needed afterwards to find the archived header in
        // Realm.
        val basketId = BasketManager.salesHeader.id
        val screen = checkoutFromBasket()
        screen.findViewById<EdfInputWithoutLabel>(R.id.noteInput).editText.setText("Back door")
        // Choosing "5" and pressing OK closes the priority dialog; reopening it shows whether the
        // choice was kept as the only marked row.
        screen.findViewById<View>(R.id.btnPriority).performClick()
        chooseRow("5")
        dialogView().findViewById<View>(R.id.btnOk).performClick()
        screen.findViewById<View>(R.id.btnPriority).performClick()
        assertEquals(listOf("5"), markedRows())
        dialogView().findViewById<View>(R.id.btnOk).performClick()
        screen.findViewById<View>(R.id.shippingDateInput).performClick()
        // The date picker opens asynchronously, so this waits for its customContainer; confirm
        // then accepts the date it starts on.
        idleUntil { BasketHost.latestDialog()?.findViewById<View>(R.id.customContainer) != null }
        confirm()
        val date = text(screen.findViewById<View>(R.id.shippingDateInput), R.id.selectionValue)
        // the picker starts at the earliest date pre-validation allows, after today
        assertTrue(LocalDate.parse(date, DateTimeFormatter.ofPattern("dd/MM/yyyy")) > LocalDate.now())
        val before = orders().size
        // The second tap, confirm, answers the send confirmation; the screen finishes once the
        // server has taken the order.
        send(screen)
        confirm()
        idleUntil { screen.isFinishing }
        val order = orders().last()
        assertEquals(before + 1, orders().size)
        assertEquals("Back door", order.str("comment"))
        // Splitting dd/MM/yyyy on "/" and reversing the parts gives yyyy-MM-dd, which is compared
        // with the first ten characters of the server date, leaving out any time part.
        assertEquals(date.split("/").reversed().joinToString("-"), order.str("requestedShipmentDate")!!.take(10))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("Order ${order.str("id")} was received", shadowOf(screen).resultIntent.getStringExtra("message"))
        val sent = host.realm.where(SalesHeader::class.java).equalTo("id", basketId).findFirst()!!
        // The header stays in Realm, marked OrderArchived and carrying the chosen priority, while
        // the live basket lines are emptied.
        assertEquals(SalesHeader.Status.OrderArchived.value to 5, sent.status to sent.dailyPriority)
        assertTrue(BasketManager.salesLines.isEmpty())
    }

    @Test
    fun orderBelowCustomerMinimumIsRefusedWithItsMessage() {
        // One piece stays under the customer minimum of 50, so sending is refused and no order row
        // is added.
        host.add("1001", 1.0, "PCS")
        val screen = checkout()
        val before = orders().size
        send(screen)
        // Expected text is the translated refusal, a space, then the minimum as Utils.getMoney
        // formats it.
        assertEquals(TranslationManager.translate("OrderCannotHasLessThanMinimumAmount") + " " + Utils.getMoney(50.0), text(dialogView(), R.id.tvMessage))
        assertEquals(before, orders().size)
    }

    @Test
    fun orderIsNotSentOffline() {
        host.add("1001", 20.0)
        // Internet is switched off only after adding, so only the send step sees no connection;
        // the screen must stay open.
        AppHost.online(false)
        val screen = checkout()
        send(screen)
        assertEquals(TranslationManager.translate("NotConnectedToInternetError"), text(dialogView(), R.id.toast_message))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun showroomNeedsTheScannedShowroomCode() {
        // Enabled before the checkout screen is built.
        Utils.appSetting!!.showRoomEnabled = true
        host.add("1001", 20.0)
        val screen = checkout()
        // Checking the showroom radio starts BarcodeScannerActivity for a result; the helper pops
        // that request and answers it as if the given code had been scanned.
        fun scan(code: String) {
            screen.findViewById<RadioButton>(R.id.radioShowroom).isChecked = true
            val request = shadowOf(screen).nextStartedActivityForResult.intent
            assertEquals(BarcodeScannerActivity::class.java.name, request.component!!.className)
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("barcode", code))
        }
        // A code that does not match switches the choice back to transport and leaves
        // showroomOrder false; the matching code below keeps showroom and sets the flag.
        scan("SHOP-1")
        assertTrue(screen.findViewById<RadioButton>(R.id.radioTransport).isChecked)
        assertFalse(BasketManager.salesHeader.showroomOrder)
        scan("iamatshowroom")
        assertTrue(screen.findViewById<RadioButton>(R.id.radioShowroom).isChecked)
        assertTrue(BasketManager.salesHeader.showroomOrder)
    }

    @Test
    fun multiUserAccountSendsForTheChosenUser() {
        // A multi-user account with two stored users makes sending ask which user the order is
        // for.
        Utils.currentUser!!.isMultiUserAccount = true
        host.realm.executeTransaction { realm ->
            listOf("M1" to "Mia", "M2" to "Max").forEach { (code, name) ->
                realm.insertOrUpdate(UserWithoutAccount().also { it.code = code; it.name = name })
            }
        }
        host.add("1001", 20.0)
        val basketId = BasketManager.salesHeader.id
        val screen = checkout()
        send(screen)
        confirm()
        // Rows are listed by user name; choosing Max must store its code, M2, on both the local
        // header and the server order.
        chooseRow("Max")
        dialogView().findViewById<View>(R.id.btnOk).performClick()
        idleUntil { screen.isFinishing }
        assertEquals("M2", host.realm.where(SalesHeader::class.java).equalTo("id", basketId).findFirst()!!.multiUserId)
        assertEquals("M2", orders().last().str("multiUserId"))
    }

    @Test
    fun parkedBasketIsStoredOnServerAndRemovedHere() {
        // Adding item 1001 also brings other lines into the basket (1011 and 1012 in the card
        // test), which is why the parked order holds three lines.
        host.add("1001", 2.0)
        val basketId = BasketManager.salesHeader.id
        val screen = checkoutFromBasket()
        screen.findViewById<View>(R.id.btnPark).performClick()
        confirm()
        idleUntil { screen.isFinishing }
        assertEquals("The order was parked", ShadowToast.getTextOfLatestToast())
        // single fails if the server holds no parked row, or more than one, with the basket's id.
        val parked = host.backend.server.data.rows("parkedOrders").single { it.str("id") == basketId }
        assertEquals(3, parked.getAsJsonArray("lines").size())
        assertNull(host.realm.where(SalesHeader::class.java).equalTo("id", basketId).findFirst())
    }

    @Test
    fun hallPickupClearsThePickupDate() {
        host.add("1001", 20.0)
        val screen = checkout()
        // Self pickup lets a pickup date be chosen; after the picker is confirmed the field must
        // hold a date.
        screen.findViewById<RadioButton>(R.id.radioSelfPickup).isChecked = true
        val pickUp = screen.findViewById<View>(R.id.pickUpDateInput)
        pickUp.performClick()
        idleUntil { BasketHost.latestDialog()?.findViewById<View>(R.id.customContainer) != null }
        confirm()
        assertTrue(text(pickUp, R.id.selectionValue).isNotEmpty())
        // Switching to hall pickup must empty the date just chosen.
        screen.findViewById<RadioButton>(R.id.radioSelfPickupHall).isChecked = true
        assertEquals("", text(pickUp, R.id.selectionValue))
    }

    @Test
    fun storedShipToAddressIsShown() {
        host.add("1001", 20.0)
        // Stored before checkout opens, so the screen shows that ship-to address instead of the
        // default one.
        BasketManager.setShipmentAddressCode("C10000-1")
        assertEquals("Dock Road 4 10117 Berlin", text(checkout().findViewById(R.id.addressInput), R.id.selectionValue))
    }

    @Test
    fun chosenShipToAddressIsShownAndSentWithTheOrder() {
        host.add("1001", 20.0)
        val screen = checkoutFromBasket()
        val address = screen.findViewById<View>(R.id.addressInput)
        // Without a stored code, the default address is shown; chooser rows read "code - name", a
        // newline, then the address.
        assertEquals("Yard Lane 9 10119 Berlin", text(address, R.id.selectionValue))
        address.performClick()
        chooseRow("C10000-1 - Corner Market Depot\nDock Road 4 10117 Berlin")
        dialogView().findViewById<View>(R.id.btnOk).performClick()
        assertEquals("Dock Road 4 10117 Berlin", text(address, R.id.selectionValue))
        send(screen)
        confirm()
        idleUntil { screen.isFinishing }
        assertEquals("C10000-1", orders().last().str("shipToAddressCode"))
    }
}
