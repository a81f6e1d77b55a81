/*
 * Exercises ItemsFragment inside MainActivity through MainScreen under Robolectric. It reaches the
 * list from the categories tab, item detail and the ScreenType modes, then checks rows, chips, the
 * brand banner, basket changes from cards, favourites, sort and filter, and the empty view. start
 * builds the screen, optionally changing Realm rows through prepare first, and selects the
 * categories tab. open calls start only when no screen exists, so a test that needs prepared data
 * calls start itself before open. Most assertions compare the output of rows, a flat list of item
 * ids and "#"-prefixed subcategory headers.
 */
package com.aldatix.item.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.Backend
import com.aldatix.MainScreen
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.item.adapter.ItemsAdapter
import com.aldatix.libraries.ui.components.chips.EdfChip
import com.aldatix.libraries.ui.components.chips.EdfChipMulti
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.presentItemsScreenFromCategoriesFragment
import com.aldatix.models.Brand
import com.aldatix.models.Direction
import com.aldatix.models.Item
import com.aldatix.models.LastPrice
import com.aldatix.models.PriceListLine
import com.aldatix.models.ScreenType
import com.aldatix.models.enum_.ItemLayoutType
import com.aldatix.sortfilter.activities.SortFilterMainActivity
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import sorting.ListItemSortType
import sorting.SortField

@RunWith(RobolectricTestRunner::class)
class ItemsFragmentTest {
    /**
     * Set by start; every test reaches start, directly or through open, before stop tears the
     * screen down.
     */
    private lateinit var screen: MainScreen
    private val activity get() = screen.activity

    /**
     * prepare goes to MainScreen; tests use it to change Realm rows, such as a brand's picture or
     * the customer on last prices.
     */
    private fun start(prepare: (Realm) -> Unit = {}) {
        screen = MainScreen(prepare)
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.categoriesMenu
        idle()
    }

    @After
    fun stop() = screen.stop()

    private fun idle() = screen.idle()

    private fun current() = screen.fragment() as BaseFragment

    /** Opens the items screen from the categories tab, as the NavManager call of a category row does. */
    private fun open(forWhat: ScreenType? = null, categoryId: String = "DRINKS"): ItemsFragment {
        // An already started screen is reused, so one test can open several list modes in a row.
        if (!::screen.isInitialized) start()
        // Called on whatever fragment is current; a null forWhat opens the plain category list.
        current().presentItemsScreenFromCategoriesFragment(categoryId, forWhat)
        return shown()
    }

    private fun shown(): ItemsFragment {
        // Navigation completes asynchronously, so this waits until the current fragment is an
        // ItemsFragment with its view created, then idles once more.
        Backend.idleUntil { (current() as? ItemsFragment)?.view != null }
        idle()
        return current() as ItemsFragment
    }

    /**
     * Item rows give their id and header rows give "#" plus the subcategory name, for example
     * "#Water", "1001", "1002".
     */
    private fun rows(f: ItemsFragment) = f.listItems.map { it.item?.id ?: "#${it.subCategoryName}" }

    /**
     * Exact 1080x1920 measure specs followed by layout give the view a real size, so RecyclerView
     * children and the collapsed app bar can be read.
     */
    private fun layout(view: View) {
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    private fun card(f: ItemsFragment, itemId: String): ItemsAdapter.ViewHolder {
        // Idling first lets pending adapter updates bind before the holder is looked up.
        idle()
        return MainScreen.card(f, itemId)
    }

    /** The quantity control of the card's first unit (its sales unit outside the UOM layout). */
    private fun unit(f: ItemsFragment, itemId: String) = ItemsAdapter.ViewHolder(card(f, itemId).unitsLayout!!.getChildAt(0))

    private fun color(id: Int) = ContextCompat.getColor(activity, id)

    /**
     * Lines are ordered by lineNo and shown as "id/quantity", for example "1001/1.0".
     */
    private fun basket() = BasketManager.salesLines.sortedBy { it.lineNo }.map { "${it.item?.id}/${it.quantity}" }

    /**
     * Walks the tree depth-first: a non-visible view drops its whole subtree, a TextView gives its
     * text, and other leaves give nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> view.children.flatMap { texts(it) }.toList()
        else -> emptyList()
    }

    @Test
    fun categoryListsItsItemsBySubCategoryWithChips() {
        start()
        // The first tap picks row 0 of the categories list and the second picks row 0 of the list
        // shown next, which leads to the items asserted below.
        screen.tap(screen.view(R.id.recyclerView), 0)
        screen.tap(screen.view(R.id.recyclerView), 0)
        val f = shown()
        assertEquals(listOf("#Water", "1001", "1002", "#Juices", "1003", "1004", "#Soft drinks", "1005"), rows(f))
        val chips = f.requireView().findViewById<LinearLayout>(R.id.layoutCategoryFilter).children.map { it as EdfChipMulti }.toList()
        assertEquals(listOf("Water", "Juices", "Soft drinks"), chips.map { it.tvTitle.text.toString() })
        // The selected third chip takes the menu_background title colour, while the unselected
        // first chip keeps text_dark.
        chips[2].performClick()
        assertEquals(color(R.color.menu_background), chips[2].tvTitle.currentTextColor)
        assertEquals(color(R.color.text_dark), chips[0].tvTitle.currentTextColor)
    }

    /** The ids the server stand-in gives for [url]. */
    private fun ids(url: String) = (Backend.body(url) as JSONObject).getJSONArray("items").let { a -> (0 until a.length()).map { a.getString(it) } }

    /** [f] once the server's first page has come in. */
    private fun filled(f: ItemsFragment) = f.also { Backend.idleUntil { it.listItems.isNotEmpty() } }

    @Test
    fun listModesShowWhatTheirSourceGives() {
        assertEquals(listOf("1003", "1005"), rows(open(ScreenType.NewItems)))
        // Popular items come from the server, so filled waits for the first page; the expected ids
        // come from the same request made to Backend.
        assertEquals(ids("items/popularItemIds?pageSize=15&customerId=C10000&pageNumber=0"), rows(filled(open(ScreenType.PopularItems))))
        val recommended = filled(open(ScreenType.RecommendedItems))
        // For recommended items only the row type is checked: all rows are plain item rows, with
        // no headers.
        assertTrue(recommended.listItems.all { it.type == ItemLayoutType.Normal })
        assertEquals(listOf("1001", "1003", "1010"), rows(filled(open(ScreenType.MissedItems))))
        // A promotion price line for item 9999 is added; the discounted list must still show only
        // 1003.
        screen.realm.executeTransaction { it.createOrUpdateAllFromJson(PriceListLine::class.java, JSONArray("""[{"systemId":"P99","itemId":"9999","promotion":true}]""")) }
        assertEquals(listOf("1003"), rows(open(ScreenType.DiscountedItems)))
    }

    @Test
    fun categoryScreenOpensItsBestSellers() {
        start()
        screen.tap(screen.view(R.id.recyclerView), 0)
        // Row 1 of the category screen opens its best sellers, compared with the category's
        // popular ids on the server.
        screen.tap(screen.view(R.id.recyclerView), 1)
        assertEquals(ids("categories/DRINKS/popularItemIds?pageSize=15&customerId=C10000&pageNumber=0"), rows(filled(shown())))
    }

    @Test
    fun itemDetailOpensItsSimilarProductsAndBrandItems() {
        // A 2x2 PNG in a temp file gives brand AQUA a picture with a file URI, so the banner has
        // an image to load.
        val picture = File.createTempFile("brand", ".png").apply {
            deleteOnExit()
            outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        start { it.where(Brand::class.java).equalTo("code", "AQUA").findFirst()!!.visualUrl = picture.toURI().toString() }
        val params = Bundle().apply { putParcelable("params", Direction().apply { selectedItemId = "1001" }) }
        // Navigates straight to item 1001's detail, passing a Direction under "params".
        activity.findNavController(R.id.mainNavHostFragment).navigate(R.id.itemDetailFragment, params)
        idle()
        screen.view<View>(R.id.itemDetailSimilar).performClick()
        val similar = shown()
        Backend.idleUntil { rows(similar).isNotEmpty() }
        assertEquals(listOf("1002"), rows(similar))
        // Back returns to the item detail, so its brand button can be tapped next.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        screen.view<View>(R.id.itemDetailBrand).performClick()
        val brand = shown()
        Backend.idleUntil { rows(brand).isNotEmpty() }
        // Headers are dropped and the ids sorted, so only which items appear is checked, not their
        // order.
        assertEquals(listOf("1001", "1002"), rows(brand).filter { !it.startsWith("#") }.sorted())
        val banner = brand.requireView().findViewById<AppBarLayout>(R.id.special_banner)
        val image = banner.findViewById<ImageView>(R.id.special_banner_view)
        val title = banner.findViewById<TextView>(R.id.special_banner_title)
        // The brand list shows the special banner and hides the regular app bar.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(banner.visibility, brand.appBar!!.visibility))
        assertEquals("Aqua Fontis", title.text.toString())
        // The image loads asynchronously, so this waits for its drawable before collapsing.
        Backend.idleUntil { image.drawable != null }
        // Collapsing without animation and then laying out gives the collapsed look checked here:
        // transparent image, dark title and back icon, white status bar.
        banner.setExpanded(false, false)
        layout(brand.requireView())
        assertEquals(0f, image.alpha)
        assertEquals(color(R.color.text_title), title.currentTextColor)
        assertEquals(color(R.color.icon_dark), banner.findViewById<ImageView>(R.id.special_banner_icon_back).imageTintList!!.defaultColor)
        assertEquals(color(R.color.white), activity.window.statusBarColor)
        banner.findViewById<View>(R.id.special_banner_back_layout).performClick()
        idle()
        // The banner's back button returns to item detail, and the status bar changes to
        // border_line.
        assertEquals(R.id.itemDetailFragment, screen.destination())
        assertEquals(color(R.color.border_line), activity.window.statusBarColor)
    }

    @Test
    fun cardChangesTheBasketInItsUnitWithDeposits() {
        val f = open()
        // One tap adds one of 1001's first unit; the basket also gains 1011 with 6 and 1012 with
        // 1, and the card shows the deposit text.
        unit(f, "1001").btnShoppingCart!!.performClick()
        idle()
        assertEquals(listOf("1001/1.0", "1011/6.0", "1012/1.0"), basket())
        assertEquals("1", unit(f, "1001").tvAddedItemCount!!.text.toString())
        assertTrue(card(f, "1001").tvDeposit!!.text.contains("Deposit bottle"))
        // A second tap raises 1001 to 2; each minus lowers it by 1.
        unit(f, "1001").btnShoppingCart!!.performClick()
        idle()
        assertEquals("1001/2.0", basket().first())
        unit(f, "1001").btnMinus!!.performClick()
        idle()
        assertEquals("1001/1.0", basket().first())
        // Minus at 1 removes 1001 and its accompanying lines, leaving the basket empty, and hides
        // the minus button.
        unit(f, "1001").btnMinus!!.performClick()
        idle()
        assertEquals(emptyList<String>(), basket())
        assertEquals(View.GONE, unit(f, "1001").btnMinus!!.visibility)
    }

    @Test
    fun cardQuantityDialogSetsTheQuantityAndCloses() {
        val f = open()
        unit(f, "1001").btnShoppingCart!!.performClick()
        idle()
        // Tapping the count opens a quantity dialog; entering 4 sets the quantity to 4 rather than
        // adding 4, and the dialog closes.
        unit(f, "1001").tvAddedItemCount!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.editText).setText("4")
        dialog.findViewById<View>(R.id.positiveButton).performClick()
        idle()
        assertEquals("1001/4.0", basket().first())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun refusedAddShowsTheReason() {
        val f = open(categoryId = "FOOD")
        // The first tap on 1007 is refused as out of stock; after the item is marked hidden, the
        // next tap gives the cannot-add reason. Neither tap adds anything.
        for (reason in listOf("ItemIsOutOfStock", "YouCannotAddThisItemToBasket")) {
            unit(f, "1007").btnShoppingCart!!.performClick()
            idle()
            assertTrue(texts(activity.window.decorView).contains(TranslationManager.translate(reason)))
            screen.realm.executeTransaction { it.where(Item::class.java).equalTo("id", "1007").findFirst()!!.isHidden = true }
        }
        assertEquals(emptyList<String>(), basket())
    }

    @Test
    fun favouriteToggleReloadsTheFavourites() {
        // Favouriting 1003 from the DRINKS list puts it in the Favorite mode; toggling it there
        // empties the open list and shows the empty view.
        card(open(), "1003").btnFavorite!!.performClick()
        idle()
        val favorites = open(ScreenType.Favorite)
        assertEquals(listOf("1003"), rows(favorites))
        card(favorites, "1003").btnFavorite!!.performClick()
        idle()
        assertEquals(emptyList<String>(), rows(favorites))
        assertEquals(View.VISIBLE, favorites.requireView().findViewById<View>(R.id.emptyView).visibility)
    }

    /** Opens Sort/Filter from [f], lets [choose] pick on it, applies and hands the result back to [f]. */
    private fun sortFilter(f: ItemsFragment, choose: (SortFilterMainActivity) -> Unit) {
        // The filter button starts SortFilterMainActivity for a result; that screen is built from
        // the same intent, and the result set by apply is delivered back to the main activity.
        f.requireView().findViewById<View>(R.id.btnFilter).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(SortFilterMainActivity::class.java, request).setup().get()
        idle()
        choose(screen)
        screen.findViewById<View>(R.id.applyButton).performClick()
        shadowOf(activity).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }

    /**
     * Finds the sort chip whose ListItemSortType tag matches both the field and the direction,
     * then clicks its binding root.
     */
    private fun sortBy(screen: SortFilterMainActivity, field: SortField, ascending: Boolean) =
        screen.findViewById<LinearLayout>(R.id.chipSort).children.map { it as EdfChip }
            .first { (it.tag as ListItemSortType).let { sort -> sort.field == field && sort.isAscending == ascending } }
            .binding.root.performClick()

    @Test
    fun sortAndPropertyFilterReorderAndNarrowTheListUntilCleared() {
        var f = open()
        sortFilter(f) { sortBy(it, SortField.ItemId, false) }
        // Descending by id reverses the items inside each subcategory, while headers stay in their
        // places.
        val byIdDescending = listOf("#Water", "1002", "1001", "#Juices", "1004", "1003", "#Soft drinks", "1005")
        assertEquals(byIdDescending, rows(f))
        // The order must survive recreating the activity; shown() fetches the new fragment.
        screen.controller.recreate()
        f = shown()
        assertEquals(byIdDescending, rows(f))
        sortFilter(f) { screen ->
            sortBy(screen, SortField.BestMatch, false)
            screen.findViewById<View>(R.id.propertySelectionButton).performClick()
            idle()
            // Laid out first so the property list has row children to search.
            val properties = screen.findViewById<RecyclerView>(R.id.selectionList).also { layout(it) }
            properties.children.first { texts(it).any { text -> text.startsWith(TranslationManager.translate("NewItem")) } }.performClick()
            screen.findViewById<View>(R.id.selectionApplyButton).performClick()
            idle()
        }
        // BestMatch plus the NewItem property keeps only 1003 and 1005, each under its header.
        assertEquals(listOf("#Juices", "1003", "#Soft drinks", "1005"), rows(f))
        f.requireView().findViewById<View>(R.id.btnClearFilters).performClick()
        // After clearing, the count shows all five DRINKS items.
        assertEquals("5 " + TranslationManager.translate("Items"), f.requireView().findViewById<TextView>(R.id.tvItemCount).text.toString())
    }

    @Test
    fun emptyListShowsItsEmptyView() {
        // Moving every last price to C20000 leaves the loaded customer with no previously
        // purchased items, so the empty view shows only its translated message.
        start { it.where(LastPrice::class.java).findAll().setString("customerId", "C20000") }
        val f = open(ScreenType.PreviouslyPurchasedItems)
        val empty = f.requireView().findViewById<View>(R.id.emptyView)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(listOf(TranslationManager.translate("YouDoNotHaveAnyItems")), texts(empty))
    }
}
