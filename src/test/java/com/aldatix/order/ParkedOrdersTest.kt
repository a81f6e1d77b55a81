/*
 * Drives the parked-orders screens through a MainScreen: the More tab, the Orders entry, the
 * parked-orders tab, the detail that opens in the basket, and continuing a parked order into the
 * basket. Orders are parked by posting straight to the server, and the test then waits on list
 * sizes, toasts and navigation destinations. Helpers reach the list, trigger a swipe refresh and
 * read the toast and snackbars on screen. continueRefusedParkedOrder follows the same route up to
 * the confirm dialog and runs a refusal step just before Continue is pressed.
 */
package com.aldatix.order

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aldatix.Backend
import com.aldatix.EdafApplication
import com.aldatix.MainScreen
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.managers.BasketManager
import com.aldatix.managers.ConnectionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import server.num
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ParkedOrdersTest {
    private val screen = MainScreen()

    @After
    fun stop() = screen.stop()

    /** Parks an order of [lines] (item, unit, quantity) on the server, as the basket does. */
    private fun park(id: String, vararg lines: Triple<String, String, Double>) {
        val json = JSONArray()
        // Line numbers go 10000, 20000 and so on; every line is top-level with parentLineNo 0 and
        // is priced at 1.5.
        lines.forEachIndexed { index, (item, unit, quantity) ->
            json.put(JSONObject().put("lineNo", (index + 1) * 10000).put("parentLineNo", 0).put("itemId", item)
                .put("unitOfMeasureCode", unit).put("quantity", quantity).put("actualPrice", 1.5))
        }
        val order = JSONObject().put("id", id).put("customerId", "C10000").put("amount", 9.0).put("lines", json)
        // Posting through ConnectionManager inside Backend.call waits for the server's answer
        // before the test goes on.
        Backend.call<JSONObject> { ok, fail -> ConnectionManager.post("orders/parkedOrders", order, ok, fail) }
    }

    /** Opens More, Orders and the parked orders tab. */
    private fun openParkedOrders(): ParkedOrdersFragment {
        screen.activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.morelistmenu
        screen.idle()
        // Row 1 of the More list is tapped as the Orders entry, and tab 1 holds the parked orders,
        // which are added under the tag page1.
        screen.tap(screen.view(R.id.recyclerView), 1)
        screen.view<TabLayout>(R.id.pageTabs).getTabAt(1)!!.select()
        screen.idle()
        return screen.fragment().childFragmentManager.findFragmentByTag("page1") as ParkedOrdersFragment
    }

    private fun list(fragment: ParkedOrdersFragment): RecyclerView = fragment.requireView().findViewById(R.id.recyclerView)

    /** Pulls [fragment]'s list down, as a swipe does, and waits until it has reloaded. */
    private fun refresh(fragment: BaseFragment) {
        val refresh = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A refused reload may end in a toast, so the wait also stops once a toast is showing.
        Backend.idleUntil { !refresh.isRefreshing || toast() != null }
    }

    /** The message of the toast dialog on screen, if one is. */
    private fun toast(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(R.id.toast_message)?.text?.toString()

    /** The snackbars on screen that read [message]. */
    private fun snacks(message: String): Int = screen.activity.findViewById<LinearLayout>(199191).let { bar ->
        (0 until bar.childCount).count { bar.getChildAt(it).findViewById<TextView>(R.id.snackMessage).text == message }
    }

    /** Parks an order of one line and opens it; once [refusal] has run, confirms Continue and waits for the toast. */
    private fun continueRefusedParkedOrder(refusal: () -> Unit) {
        park("PARKED-0000001", Triple("1004", "PCS", 3.0))
        val parked = openParkedOrders()
        // The list must show the one parked order before it is tapped.
        Backend.idleUntil { list(parked).adapter!!.itemCount == 1 }
        screen.tap(list(parked), 0)
        // The detail opens showing the single parked line.
        Backend.idleUntil { screen.view<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 1 }
        refusal()
        // Continue opens a confirm dialog, and its positive button starts the continue request.
        screen.view<View>(R.id.btnPrimary).performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(R.id.positiveButton).performClick()
        // The refusal ends in a toast, which the callers then read.
        Backend.idleUntil { toast() != null }
    }

    @Test
    fun parkedOrdersAreListedAndRefreshedFromTheServer() {
        park("PARKED-0000001", Triple("1004", "PCS", 3.0))
        val parked = openParkedOrders()
        Backend.idleUntil { list(parked).adapter!!.itemCount == 1 }
        park("PARKED-0000002", Triple("1006", "PCS", 2.0))
        refresh(parked)
        // The second parked order appears only after the refresh lists the server again.
        Backend.idleUntil { list(parked).adapter!!.itemCount == 2 }
    }

    @Test
    fun aServersMessageIsShownOnceAndNotAfterALaterListingSucceeds() {
        val message = "Parked orders are being moved, try again later"
        // Port 0 lets the system choose a free port; every path answers HTTP 200 with success
        // false and the message, so the refusal is in the body and not in the status.
        val busy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { call -> """{"success":false,"message":"$message"}""".toByteArray().let { call.sendResponseHeaders(200, it.size.toLong()); call.responseBody.use { out -> out.write(it) } } }
            start()
        }
        val parked = openParkedOrders()
        Backend.idleUntil { !parked.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
        // Points the app at another server by saving its base URL, then reloads the list.
        fun listFrom(url: String) = EdafApplication.settings.saveString(ConnectionManager.BASE_URL_KEY, url).also { refresh(parked) }
        listFrom("http://127.0.0.1:${busy.address.port}/")
        // A failed listing followed by a successful one: after a pause and resume, no snackbar
        // with the message is shown.
        listFrom(screen.backend.server.baseUrl)
        screen.controller.pause().resume()
        assertEquals(0, snacks(message))
        // When the failed listing is the latest one, the message appears in exactly one snackbar
        // across two pause and resume cycles.
        listFrom("http://127.0.0.1:${busy.address.port}/")
        screen.controller.pause().resume()
        screen.controller.pause().resume()
        assertEquals(1, snacks(message))
        busy.stop(0)
    }

    @Test
    fun parkedOrderDetailMadeByCreateShowsItsLines() {
        park("PARKED-0000001", Triple("1004", "PCS", 3.0), Triple("1006", "PCS", 2.0))
        Backend.idleUntil { list(openParkedOrders()).adapter!!.itemCount == 1 }
        val detail = ParkedOrderDetailFragment.create("PARKED-0000001")
        // The fragment from create is added straight into the activity's content view, with no
        // navigation, and must load both lines by itself.
        screen.activity.supportFragmentManager.beginTransaction().add(android.R.id.content, detail).commitNow()
        Backend.idleUntil { detail.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 2 }
    }

    @Test
    fun refusedContinueAndReloadOfAParkedOrderLeaveNoSpinner() {
        continueRefusedParkedOrder { ConnectionManager.setAccessToken("expired") }
        // Once the refusal toast is up, no showing dialog may still hold the progress image.
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.progress_image1) != null })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.toast_button).performClick()
        // After the toast is dismissed, reloading the current screen with the expired token shows
        // the same session toast, stops the swipe spinner and leaves the list visible.
        refresh(screen.fragment() as BaseFragment)
        assertEquals("Session ended, please log in again", toast())
        assertFalse(screen.view<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
        assertEquals(View.VISIBLE, screen.view<View>(R.id.recyclerView).visibility)
    }

    @Test
    fun continueOfAParkedOrderTheServerNoLongerHasShowsItsMessage() {
        continueRefusedParkedOrder { screen.backend.server.data.delete("parkedOrders", "PARKED-0000001") }
        // The server's message is shown, and the app stays on the basket detail.
        assertEquals("Unknown parked order", toast())
        assertEquals(R.id.basketFragment, screen.destination())
    }

    @Test
    fun parkedOrderShowsItsLinesAndContinuesAsTheBasket() {
        park("PARKED-0000001", Triple("1004", "PCS", 3.0), Triple("1006", "PCS", 2.0))
        val parked = openParkedOrders()
        Backend.idleUntil { list(parked).adapter!!.itemCount == 1 }
        screen.tap(list(parked), 0)
        // Tapping a parked order opens it in the basket fragment.
        assertEquals(R.id.basketFragment, screen.destination())
        Backend.idleUntil { screen.view<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 2 }
        // The primary button, which is Continue, is visible for a parked order.
        assertEquals(View.VISIBLE, screen.view<View>(R.id.btnPrimary).visibility)
        screen.view<View>(R.id.btnPrimary).performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(R.id.positiveButton).performClick()
        // After confirming, the basket takes the parked order's id and both of its lines, the
        // server row's status goes to 0, and the app lands on the basket tab.
        Backend.idleUntil { BasketManager.salesHeader.id == "PARKED-0000001" }
        assertEquals(2, BasketManager.salesLines.size)
        assertEquals(0.0, screen.backend.server.data.find("parkedOrders", "PARKED-0000001")!!.num("status"), 0.0)
        assertEquals(R.id.navigation_basket, screen.destination())
    }
}
