/*
 * Runs MainActivity through MainScreen on phone and tablet layouts and checks tab navigation,
 * start-up and session handling, filtering and server-backed lists. The helpers switch tabs, press
 * back and idle after each step. They also give RecyclerViews a fixed layout, so rows exist as
 * child views and can be read or tapped. Some lists are filled from Backend asynchronously, so the
 * tests wait with Backend.idleUntil until the expected row count appears.
 */
package com.aldatix.main.activity

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.Backend
import com.aldatix.MainScreen
import com.aldatix.R
import com.aldatix.basket.BasketFragment
import com.aldatix.category.CategoriesFragment
import com.aldatix.invoice.InvoicesFragment
import com.aldatix.more.MoreOptionFragment
import com.aldatix.order.OrdersFragment
import com.aldatix.preordercampaigns.fragment.TodayFragment
import com.aldatix.search.SearchFragment
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.fragments.PhoneUIHolderFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var screen: MainScreen

    @After
    fun stop() = screen.stop()

    /**
     * Selecting a tab id goes through the bottom navigation, as a user tap would.
     */
    private fun tab(id: Int) {
        screen.activity.navView!!.selectedItemId = id
        screen.idle()
    }

    private fun back() {
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.idle()
    }

    /**
     * An unattached RecyclerView creates no child views. Measuring and laying it out at 1080x4000
     * makes its visible rows available as children.
     */
    private fun list(fragment: Fragment = screen.fragment()): RecyclerView =
        fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).apply { measure(0, 0); layout(0, 0, 1080, 4000) }

    /** The second line of each row (a category's item count, an order's date and amount). */
    private fun rows(fragment: Fragment = screen.fragment()): List<String> = list(fragment).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(android.R.id.text1).text.toString() }
    }

    /** The pages of the tab holder on screen, once the first has its rows from the server stand-in. */
    private fun pages(): List<Fragment> = screen.fragment().childFragmentManager.fragments.sortedBy { it.tag }.also { pages ->
        Backend.idleUntil { (list(pages[0]).adapter?.itemCount ?: 0) > 0 }
    }

    @Test
    fun phoneTabsOpenTheirScreensAndKeepTheirStacks() {
        screen = MainScreen()
        assertTrue(screen.fragment() is TodayFragment)
        tab(R.id.searchmenu)
        assertTrue(screen.fragment() is SearchFragment)
        tab(R.id.basketmenu)
        assertTrue(screen.fragment() is BasketFragment)
        tab(R.id.categoriesMenu)
        assertTrue(screen.fragment() is CategoriesFragment)
        // Back from the categories tab must land on its root list destination.
        back()
        assertEquals(R.id.navigation_categories_list, screen.destination())
        screen.tap(list(), 0)
        assertEquals(R.id.categoriesFragment, screen.destination())
        screen.tap(list(), 0)
        assertEquals(R.id.itemsFragment2, screen.destination())
        tab(R.id.morelistmenu)
        assertTrue(screen.fragment() is MoreOptionFragment)
        // Returning to a tab restores its own stack, so the items screen opened earlier is shown
        // again.
        tab(R.id.categoriesMenu)
        assertEquals(R.id.itemsFragment2, screen.destination())
        // Selecting the already active tab pops it back to its root list.
        tab(R.id.categoriesMenu)
        assertEquals(R.id.navigation_categories_list, screen.destination())
    }

    @Test
    fun startsOnCampaignsWhenPricesLoadBeforeTheFirstResumeAndClosesWithoutASession() {
        screen = MainScreen()
        // The second activity is only created, and the looper runs before it starts and resumes.
        // The test expects it to open on the campaigns destination in that order as well.
        val late = Robolectric.buildActivity(MainActivity::class.java).create()
        screen.idle()
        late.start().resume().postResume()
        screen.idle()
        assertEquals(R.id.navigation_campaign, late.get().findNavController(R.id.mainNavHostFragment).currentDestination?.id)
        Utils.clearSessionData()
        // Once session data is cleared, a new MainActivity must finish during create.
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).create().get().isFinishing)
    }

    @Test
    fun recentlyPurchasedFilterChangesWhatCategoriesShow() {
        screen = MainScreen()
        tab(R.id.categoriesMenu)
        // The first word of each category's second line is its item count: 5 and 5 for all items,
        // then 2 and 1 once only recently purchased items count.
        assertEquals(listOf("5", "5"), rows().map { it.substringBefore(' ') })
        screen.activity.appBar!!.switchPurchasedBefore.isChecked = true
        screen.idle()
        assertEquals(listOf("2", "1"), rows().map { it.substringBefore(' ') })
    }

    @Test
    fun ordersFromTheServerReorderIntoTheBasketBadge() {
        screen = MainScreen()
        tab(R.id.morelistmenu)
        // Row 1 of the More list opens the orders holder.
        screen.tap(list(), 1)
        val orders = pages()[0]
        assertTrue(orders is OrdersFragment)
        assertEquals(2, list(orders).adapter!!.itemCount)
        screen.tap(list(orders), 0)
        assertEquals(R.id.orderDetailsFragment, screen.destination())
        // The order details list is filled from the server; the test waits for its 3 lines before
        // reordering.
        Backend.idleUntil { (list().adapter?.itemCount ?: 0) == 3 }
        screen.view<View>(R.id.listActionButton).performClick()
        screen.idle()
        val badge = screen.activity.navView!!.getBadge(R.id.basketmenu)!!
        assertTrue(badge.isVisible)
        // Reordering adds the order's 3 lines, so the badge shows 3.
        assertEquals(3, badge.number)
    }

    @Test
    fun ordersWithTheServerStoppedShowTheAppsMessage() {
        screen = MainScreen()
        // The server is stopped before the orders tab is opened, so the request fails.
        screen.backend.stop()
        tab(R.id.morelistmenu)
        screen.tap(list(), 1)
        // The page with the lowest tag is the orders page, and its tvText is the empty-state
        // message.
        val empty = screen.fragment().childFragmentManager.fragments.minBy { it.tag!! }.requireView().findViewById<TextView>(R.id.tvText)
        Backend.idleUntil { empty.text.isNotEmpty() }
        assertEquals(Utils.GENERAL_ERROR_MESSAGE, empty.text.toString())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletShowsBasketFrameOrdersAndInvoices() {
        screen = MainScreen()
        assertTrue(screen.fragment() is TodayFragment)
        val frame = screen.activity.supportFragmentManager.findFragmentById(R.id.rightFrameFragment)!!
        assertTrue(frame.childFragmentManager.fragments.last() is BasketFragment)
        // Clicking the app bar basket must show the right-hand panel.
        screen.activity.appBar!!.basketLayout.performClick()
        screen.idle()
        assertEquals(View.VISIBLE, screen.activity.findViewById<View>(R.id.right_frame_panel).visibility)
        tab(R.id.ordersmenu)
        assertTrue(screen.fragment() is PhoneUIHolderFragment)
        assertEquals(2, list(pages()[0]).adapter!!.itemCount)
        tab(R.id.invoicesmenu)
        val invoices = pages()
        assertTrue(invoices[1] is InvoicesFragment)
        // The invoices page loads later than the first page, so it is waited for separately.
        Backend.idleUntil { list(invoices[1]).adapter?.itemCount == 1 }
        assertEquals(1, list(invoices[0]).adapter!!.itemCount)
    }
}
