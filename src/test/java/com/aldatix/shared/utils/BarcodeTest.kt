/*
 * Feeds barcodes into the app in two ways and checks what each one finds. scan sends key-up events
 * into a FullscreenCountActivity, like a scanner in keyboard mode. lookUp sends a broadcast to a
 * MainActivity. start opens a Backend, adds cross references from barcodes to items, and only then
 * builds the counting activity; stop closes the Realm and then the backend. A found item opens
 * ModalActivity with an itemId extra, plus a count extra when the code carries one. Failures show
 * a translated toast.
 */
package com.aldatix.shared.utils

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.Backend
import com.aldatix.R
import com.aldatix.basket.activity.FullscreenCountActivity
import com.aldatix.main.activity.MainActivity
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.CrossReference
import com.aldatix.models.Item
import com.aldatix.shared.ModalActivity
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BarcodeTest {
    private lateinit var backend: Backend
    private lateinit var realm: Realm
    private lateinit var counter: FullscreenCountActivity

    @Before
    fun start() {
        backend = Backend()
        realm = Realm.getDefaultInstance()
        // Two references share 4001234006000 so that this code finds two items. The 210100
        // reference is the start of the weight code in the last test.
        realm.executeTransaction { r ->
            reference(r, "4001234003009", "1003")
            reference(r, "4001234006000", "1006")
            reference(r, "4001234006000", "1007")
            reference(r, "210100", "1010")
        }
        counter = Robolectric.buildActivity(FullscreenCountActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        realm.close()
        backend.stop()
    }

    private fun reference(r: Realm, barcode: String, itemId: String) {
        val item = r.where(Item::class.java).equalTo("id", itemId).findFirst()!!
        // Each cross reference uses the item's own sales unit of measure.
        r.copyToRealm(CrossReference(item, item.salesUnitOfMeasure, itemId).apply { this.barcode = barcode })
    }

    /** A hardware scanner in keyboard mode: the code's keys, then ENTER. */
    private fun scan(code: String) =
        (code.map { KeyEvent.keyCodeFromString("KEYCODE_$it") } + KeyEvent.KEYCODE_ENTER).forEach {
            // Only ACTION_UP events are sent, one per key, and ENTER ends the code.
            counter.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, it, 0, 0, 1, 0))
        }

    /**
     * lazy, so only the tests that broadcast or check started activities on it build MainActivity.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /** A scanner app's broadcast to the main screen. */
    private fun lookUp(code: String) {
        main.sendBroadcast(Intent("READ_BARCODE_FROM_OUT").putExtra("barcode", code))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call consumes one start. By
     * default it reads the counting activity's starts.
     */
    private fun openedModal(from: android.app.Activity = counter): Intent = shadowOf(from).nextStartedActivity.also {
        assertEquals(ModalActivity::class.java.name, it.component!!.className)
    }

    private fun basket() = BasketManager.salesLines.map { "${it.item?.id}/${it.quantity}" }

    @Test
    fun unknownCodeIsReported() {
        val notFound = TranslationManager.translate("CouldNotFindItemWithBarcode")
        lookUp("4009999999999")
        assertEquals(notFound, ShadowToast.getTextOfLatestToast())
        scan("4009999999999")
        assertEquals(notFound, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shiftReleasesOfAScannerAreNoPartOfTheCode() {
        realm.executeTransaction { reference(it, "AB400123", "1003") }
        for (key in listOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B)) {
            // A and B arrive with shift held, and each is followed by a release of the left shift
            // key. The code only reaches the "AB400123" reference of item 1003 if those shift
            // releases add nothing to what is read.
            counter.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0, KeyEvent.META_SHIFT_ON, 1, 0))
            counter.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0, 1, 0))
        }
        scan("400123")
        assertEquals("1003", openedModal().getStringExtra("itemId"))
    }

    @Test
    fun hiddenItemIsReported() {
        realm.executeTransaction { it.where(Item::class.java).equalTo("id", "1003").findFirst()!!.isHidden = true }
        scan("4001234003009")
        assertEquals(TranslationManager.translate("ItemNotActive"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun oneItemOpensItsCard() {
        scan("4001234003009")
        val intent = openedModal()
        assertEquals("1003", intent.getStringExtra("itemId"))
        val modal = Robolectric.buildActivity(ModalActivity::class.java, intent).setup().get()
        val card = modal.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
        assertEquals("Orange juice 1 l", card.findViewById<TextView>(R.id.tvItemName).text.toString())
        // Opening the item card leaves the basket empty.
        assertEquals(emptyList<String>(), basket())
    }

    @Test
    fun gs1CodesFindTheItemOfTheirEanWithTheirCount() {
        // The same EAN and a count of 2 are given as a bracketed GS1 string with AI 01, as a ]C1
        // string with a group separator, and with AI 02. Each one must open item 1003 with count
        // "2".
        for (code in listOf("(01)04001234003009(37)2", "]C10104001234003009\u001D372", "(02)04001234003009(37)2")) {
            lookUp(code)
            val intent = openedModal(main)
            assertEquals("1003" to "2", intent.getStringExtra("itemId") to intent.getStringExtra("count"))
        }
    }

    @Test
    fun autoAddPutsTheItemInTheBasket() {
        // With autoAddItemToBasket set on the current user, a lookup adds 1.0 straight to the
        // basket and shows a toast instead of opening a card.
        Utils.getUser()!!.autoAddItemToBasket = true
        lookUp("4001234003009")
        assertEquals(listOf("1003/1.0"), basket())
        assertEquals("Orange juice 1 l " + TranslationManager.translate("AddedToBasketMessage"), ShadowToast.getTextOfLatestToast())
        realm.executeTransaction { reference(it, "4001234007007", "1007") }
        // Item 1007 gets its own code, and looking it up under auto-add shows the out-of-stock
        // toast.
        lookUp("4001234007007")
        assertEquals(TranslationManager.translate("ItemIsOutOfStock"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sharedCodeOffersAPickList() {
        lookUp("4001234006000")
        val list = ShadowDialog.getLatestDialog().window!!.decorView.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0)
        // The dialog's list is laid out so its rows exist. Row 1 is item 1007, the second
        // reference of the shared code, and clicking it opens that item.
        list.layout(0, 0, 1000, 1000)
        list.getChildAt(1).performClick()
        assertEquals("1007", openedModal(main).getStringExtra("itemId"))
    }

    @Test
    fun weightCodeAddsItsQuantityThroughTheCard() {
        scan("2101000012490")
        val intent = openedModal()
        // The weight code begins with item 1010's 210100 reference, and the card is opened with
        // count "1.249".
        assertEquals("1.249", intent.getStringExtra("count"))
        // Setting up the card from that intent and idling adds 1.249 of item 1010 to the basket.
        Robolectric.buildActivity(ModalActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("1010/1.249"), basket())
    }
}
