package com.aldatix.order

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aldatix.Backend
import com.aldatix.MainScreen
import com.aldatix.R
import com.aldatix.managers.BasketManager
import com.aldatix.managers.ConnectionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import server.num

@RunWith(RobolectricTestRunner::class)
class ParkedOrdersTest {
    private val screen = MainScreen()

    @After
    fun stop() = screen.stop()

    /** Parks an order of [lines] (item, unit, quantity) on the server, as the basket does. */
    private fun park(id: String, vararg lines: Triple<String, String, Double>) {
        val json = JSONArray()
        lines.forEachIndexed { index, (item, unit, quantity) ->
            json.put(JSONObject().put("lineNo", (index + 1) * 10000).put("parentLineNo", 0).put("itemId", item)
                .put("unitOfMeasureCode", unit).put("quantity", quantity).put("actualPrice", 1.5))
        }
        val order = JSONObject().put("id", id).put("customerId", "C10000").put("amount", 9.0).put("lines", json)
        Backend.call<JSONObject> { ok, fail -> ConnectionManager.post("orders/parkedOrders", order, ok, fail) }
    }

    /** Opens More, Orders and the parked orders tab. */
    private fun openParkedOrders(): ParkedOrdersFragment {
        screen.activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.morelistmenu
        screen.idle()
        screen.tap(screen.view(R.id.recyclerView), 1)
        screen.view<TabLayout>(R.id.pageTabs).getTabAt(1)!!.select()
        screen.idle()
        return screen.fragment().childFragmentManager.findFragmentByTag("page1") as ParkedOrdersFragment
    }

    private fun list(fragment: ParkedOrdersFragment): RecyclerView = fragment.requireView().findViewById(R.id.recyclerView)

    @Test
    fun parkedOrdersAreListedAndRefreshedFromTheServer() {
        park("PARKED-0000001", Triple("1004", "PCS", 3.0))
        val parked = openParkedOrders()
        Backend.idleUntil { list(parked).adapter!!.itemCount == 1 }
        park("PARKED-0000002", Triple("1006", "PCS", 2.0))
        val refresh = parked.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Backend.idleUntil { list(parked).adapter!!.itemCount == 2 }
    }

    @Test
    fun parkedOrderShowsItsLinesAndContinuesAsTheBasket() {
        park("PARKED-0000001", Triple("1004", "PCS", 3.0), Triple("1006", "PCS", 2.0))
        val parked = openParkedOrders()
        Backend.idleUntil { list(parked).adapter!!.itemCount == 1 }
        screen.tap(list(parked), 0)
        assertEquals(R.id.basketFragment, screen.destination())
        Backend.idleUntil { screen.view<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 2 }
        assertEquals(View.VISIBLE, screen.view<View>(R.id.btnPrimary).visibility)
        screen.view<View>(R.id.btnPrimary).performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(R.id.positiveButton).performClick()
        Backend.idleUntil { BasketManager.salesHeader.id == "PARKED-0000001" }
        assertEquals(2, BasketManager.salesLines.size)
        assertEquals(0.0, screen.backend.server.data.find("parkedOrders", "PARKED-0000001")!!.num("status"), 0.0)
        assertEquals(R.id.navigation_basket, screen.destination())
    }
}
