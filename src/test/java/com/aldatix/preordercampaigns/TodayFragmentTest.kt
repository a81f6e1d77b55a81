package com.aldatix.preordercampaigns

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.aldatix.Backend
import com.aldatix.MainScreen
import com.aldatix.R
import com.aldatix.models.TodayHeader
import com.aldatix.preordercampaigns.fragment.TodayFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodayFragmentTest {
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
        assertEquals(3, screen.view<ViewPager2>(R.id.viewPager2).adapter!!.itemCount)
        assertEquals(2, count(R.id.rvPreOrderCampaignHeaders))
        assertEquals(1, count(R.id.rvDiscountedItems))
        assertEquals(2, count(R.id.rvNewItems))
        Backend.idleUntil { count(R.id.popularResults) > 0 && count(R.id.recommendedResultsError) > 0 }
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
        screen.tap(screen.view<ViewPager2>(R.id.viewPager2).getChildAt(0) as RecyclerView, 0)
        assertEquals(R.id.itemsFragment6, screen.destination())
    }
}
