/*
 * Changes the basket, the recently-purchased setting and price visibility through the same
 * managers and intents the app uses. It then checks that the main screen's navigation badge, app
 * bar switch and tablet basket frame update. MainScreen drives the activity, and idle() lets the
 * broadcasts be delivered before each assertion.
 */
package com.aldatix.main.activity

import android.content.Intent
import com.aldatix.MainScreen
import com.aldatix.R
import com.aldatix.basket.BasketFragment
import com.aldatix.managers.BasketManager
import com.aldatix.models.Item
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The broadcasts the main screen handles, sent as the app's other parts send them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityBroadcastTest {
    private lateinit var screen: MainScreen

    @After
    fun stop() = screen.stop()

    @Test
    fun basketAndRecentlyPurchasedChangesReachTheBars() {
        screen = MainScreen()
        val item = screen.realm.where(Item::class.java).equalTo("id", "1001").findFirst()!!
        // One unit of the item's first unit of measure is added, with no completion callback.
        BasketManager.increaseItem(item, 1.0, item.itemUnitOfMeasures!!.first(), completion = null)
        // The badge updates only after the broadcast is handled, so the looper must be idled
        // first.
        screen.idle()
        val badge = screen.activity.navView!!.getBadge(R.id.basketmenu)!!
        assertEquals(1, badge.number)
        BasketManager.removeAllItemsFromBasket()
        screen.idle()
        // An empty basket hides the badge instead of showing zero.
        assertFalse(badge.isVisible)

        screen.activity.navView!!.selectedItemId = R.id.morelistmenu
        screen.idle()
        // Tapping row 5 of the More list is expected to turn on the recently-purchased setting,
        // which the app bar reflects in its switch.
        screen.tap(screen.view(R.id.recyclerView), 5)
        assertTrue(screen.activity.appBar!!.switchPurchasedBefore.isChecked)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun priceVisibilityChangeRebuildsTheTabletBasketFrame() {
        screen = MainScreen()
        val frame = screen.activity.supportFragmentManager.findFragmentById(R.id.rightFrameFragment)!!
        val basket = frame.childFragmentManager.fragments.last()
        // The intent is made explicit to the app's own package.
        screen.activity.sendBroadcast(Intent("PriceVisibilityChanged").setPackage(screen.activity.packageName))
        screen.idle()
        val rebuilt = frame.childFragmentManager.fragments.last()
        assertTrue(rebuilt is BasketFragment)
        // The frame must hold a new BasketFragment instance, not the one it showed before.
        assertNotSame(basket, rebuilt)
    }
}
