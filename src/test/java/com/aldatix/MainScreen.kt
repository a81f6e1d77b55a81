package com.aldatix

import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.item.adapter.ItemsAdapter
import com.aldatix.item.fragment.ItemsFragment
import com.aldatix.main.activity.MainActivity
import com.aldatix.models.Category
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.models.TodayHeader
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Test fixture: [Backend] plus the campaigns, banners and categories a sync loads, and the main
 * screen started on its first tab.
 */
class MainScreen(prepare: (Realm) -> Unit = {}) {
    val backend = Backend()
    val realm: Realm = Realm.getDefaultInstance()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        AppHost.online(true)
        val campaigns = (Backend.body("campaigns/preOrders?pageSize=100") as JSONObject).getJSONArray("preOrderCampaignHeaders")
        val banners = Backend.body("todayHeaders") as JSONArray
        val categories = Backend.body("categories") as JSONArray
        realm.executeTransaction {
            it.createOrUpdateAllFromJson(PreOrderCampaignHeader::class.java, campaigns)
            it.createOrUpdateAllFromJson(TodayHeader::class.java, banners)
            it.createOrUpdateAllFromJson(Category::class.java, categories)
            prepare(it)
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    fun stop() {
        realm.close()
        backend.stop()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The id of the main host's current destination. */
    fun destination(): Int? = activity.findNavController(R.id.mainNavHostFragment).currentDestination?.id

    /** The fragment the main host shows. */
    fun fragment(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.mainNavHostFragment)!!.childFragmentManager.fragments.last()

    fun <T : View> view(id: Int): T = fragment().requireView().findViewById(id)

    /** Taps the row at [position] of [list] (laid out first) and lets the app react. */
    fun tap(list: RecyclerView, position: Int, child: Int = 0) {
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        (if (child == 0) row else row.findViewById(child)).performClick()
        idle()
    }

    companion object {
        /** The card of item [itemId] in the list of [items], scrolled to and laid out. */
        fun card(items: ItemsFragment, itemId: String): ItemsAdapter.ViewHolder {
            val list = items.requireView().findViewById<RecyclerView>(R.id.rvItems)
            val position = items.itemsAdapter!!.indexOfItem(itemId)
            list.scrollToPosition(position)
            list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            return list.findViewHolderForAdapterPosition(position) as ItemsAdapter.ViewHolder
        }
    }
}
