/*
 * Checks the today screen that MainScreen opens first: the banner slider, the campaign,
 * discounted, new, popular and recommended lists, and where each of them navigates. Each test
 * builds its own MainScreen and may pass a block that edits the Realm before the screen appears.
 * count reads the item count of a list's adapter. back presses back and idles, so the next tap
 * lands on the today screen again. Lists that a test needs view holders from are measured and laid
 * out by hand, because Robolectric does not lay them out on its own.
 */
package com.aldatix.preordercampaigns

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.basket.ui.PreOrderHeaderAdapter
import com.aldatix.Backend
import com.aldatix.MainScreen
import com.aldatix.R
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.models.TodayHeader
import com.aldatix.preordercampaigns.fragment.TodayFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TodayFragmentTest {
    /**
     * lateinit because each test builds the screen with its own setup block. If a test never
     * assigns it, stop throws when it reads the property.
     */
    private lateinit var screen: MainScreen

    @After
    fun stop() = screen.stop()

    private fun count(id: Int) = screen.view<RecyclerView>(id).adapter!!.itemCount

    private fun back() {
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.idle()
    }

    @Test
    fun showsBannersCampaignsAndItemsFromSyncedData() {
        screen = MainScreen()
        assertTrue(screen.fragment() is TodayFragment)
        // Three banners in the slider, two campaigns, one discounted item and two new items come
        // from the synced data.
        assertEquals(3, screen.view<ViewPager2>(R.id.viewPager2).adapter!!.itemCount)
        assertEquals(2, count(R.id.rvPreOrderCampaignHeaders))
        assertEquals(1, count(R.id.rvDiscountedItems))
        assertEquals(2, count(R.id.rvNewItems))
        // The popular and recommended lists fill in later, so the test polls with
        // Backend.idleUntil until both have rows instead of asserting at once.
        Backend.idleUntil { count(R.id.popularResults) > 0 && count(R.id.recommendedResultsError) > 0 }
    }

    @Test
    fun bannerSliderAdvancesAgainAfterAPause() {
        screen = MainScreen()
        // Pausing and resuming must restart the slider's timer. Six seconds of main-looper time
        // later, the slider has moved from page 0 to page 1.
        screen.controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(1, screen.view<ViewPager2>(R.id.viewPager2).currentItem)
    }

    @Test
    fun bannersSectionsAndRowsOpenTheirTargets() {
        // The category banner is the main one, so the slider shows it first.
        screen = MainScreen { realm -> realm.where(TodayHeader::class.java).findAll().forEach { it.isMain = it.id == "T3" } }
        screen.tap(screen.view(R.id.rvPreOrderCampaignHeaders), 0, R.id.cardLayout)
        assertEquals(R.id.preOrderCampaignLinesFragment3, screen.destination())
        back()
        screen.tap(screen.view(R.id.rvNewItems), 0)
        assertEquals(R.id.itemDetailFragment7, screen.destination())
        back()
        screen.view<View>(R.id.preOrderCampaignsHeader).findViewById<View>(R.id.tvViewAll).performClick()
        screen.idle()
        assertEquals(R.id.preOrderCampaignsFragment3, screen.destination())
        back()
        // The slider's first child is the RecyclerView of its pages. Because T3 is made the main
        // banner above, its category banner is shown first, and tapping it opens an items list.
        screen.tap(screen.view<ViewPager2>(R.id.viewPager2).getChildAt(0) as RecyclerView, 0)
        assertEquals(R.id.itemsFragment6, screen.destination())
    }

    @Test
    fun thumbnailsScrollWithoutOpeningTheCampaignAndOpenItOnATap() {
        screen = MainScreen()
        val list = screen.view<RecyclerView>(R.id.rvPreOrderCampaignHeaders)
        list.measure(0, 0)
        // A layout of 1080 by 4000 pixels creates the view holders, so
        // findViewHolderForAdapterPosition(0) is non-null.
        list.layout(0, 0, 1080, 4000)
        val thumbnails = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.rcyItems)
        // Each (action, x) pair becomes a touch event at y 10 on the thumbnail list. The looper is
        // idled after each event, so click and scroll handling run between them.
        fun touch(vararg moves: Pair<Int, Float>) = moves.forEach { (action, x) ->
            thumbnails.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
            screen.idle()
        }
        // A press at x 400 released at x 100 is a drag, so the thumbnails scroll and the screen
        // stays on TodayFragment.
        touch(MotionEvent.ACTION_DOWN to 400f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 100f)
        assertTrue(screen.fragment() is TodayFragment)
        // A press and release at the same x count as a tap, which opens the campaign's lines.
        touch(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_UP to 100f)
        assertEquals(R.id.preOrderCampaignLinesFragment3, screen.destination())
    }

    @Test
    fun recycledCampaignCardShowsTheItemsLeftOver() {
        screen = MainScreen { realm ->
            val lines = (1..6).map { JSONObject().put("id", "B$it").put("headerNo", "BIG").put("lineNo", it).put("itemId", "100$it").put("unitOfMeasureCode", "PCS") }
            realm.createOrUpdateObjectFromJson(PreOrderCampaignHeader::class.java,
                JSONObject().put("no", "BIG").put("sortOrder", 3).put("preOrderCampaignLines", JSONArray(lines)))
        }
        val list = screen.view<RecyclerView>(R.id.rvPreOrderCampaignHeaders)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        val card = list.findViewHolderForAdapterPosition(0) as PreOrderHeaderAdapter.HeaderViewHolder
        (list.adapter as PreOrderHeaderAdapter).bindViewHolder(card, 2)
        val more = card.itemView.findViewById<TextView>(R.id.tvMoreCount)
        // With six lines the card reads "+ 1", so one line is counted beyond the thumbnails it
        // shows.
        assertEquals("+ 1" to View.VISIBLE, more.text.toString() to more.visibility)
    }
}
