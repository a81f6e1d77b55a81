/*
 * Tests the basket screen and the activities it opens against a BasketHost with server data:
 * listing and totals, server price changes, merging and clearing lines, printing, line editing,
 * the checkout upsell and a decimal-comma quantity. JUnit makes a new instance for each test, so
 * each test gets its own host, which is stopped after it. Most tests add lines through the host,
 * open the basket, act on views and then wait with idleUntil for the change to land.
 */
package com.aldatix.basket

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.Backend.Companion.idleUntil
import com.aldatix.MainScreen
import com.aldatix.R
import com.aldatix.basket.BasketHost.Companion.chooseRow
import com.aldatix.basket.BasketHost.Companion.confirm
import com.aldatix.basket.BasketHost.Companion.text
import com.aldatix.basket.activity.BasketOperationsActivity
import com.aldatix.basket.activity.HaveYouSeenTheseActivity
import com.aldatix.basket.activity.PriceUpdatedSalesLinesDialogFragment
import com.aldatix.basket.activity.SalesLineDetailActivity
import com.aldatix.item.adapter.ItemsAdapter
import com.aldatix.item.fragment.ItemsFragment
import com.aldatix.libraries.ui.components.inputs.EdfInputWithoutLabel
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.PriceListLine
import com.aldatix.models.SalesLine
import com.aldatix.models.ScreenType
import com.aldatix.shared.fragments.PhoneUIHolderFragment
import com.aldatix.shared.utils.Utils
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.str
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class BasketFragmentTest {
    private val host = BasketHost()

    @After
    fun stop() = host.stop()

    /** The list's rows, laid out. */
    private fun rows(fragment: BasketFragment): List<View> {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // An exact 1080×4000 px measure and layout make RecyclerView create row views; only rows
        // that fit in 4000 px become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun total(fragment: BasketFragment) = text(fragment.requireView(), R.id.tvLeftDescription)

    /**
     * Opens the overflow menu and taps the row that carries the translated label of code.
     */
    private fun more(activity: Activity, code: String) {
        activity.findViewById<View>(R.id.moreButton).performClick()
        chooseRow(TranslationManager.translate(code))
    }

    @Test
    fun listsLinesWithDepositLinesAndTotalOrDashForQuote() {
        host.add("1001", 2.0)
        host.add("1002", 1.0)
        val (_, basket) = host.openBasket()
        val rows = rows(basket)
        // The row count equals all sales lines, deposit lines included, while only the two item
        // rows have a remove button.
        assertEquals(BasketManager.salesLines.size, rows.size)
        assertEquals(2, rows.count { it.findViewById<View>(R.id.removeItemButton) != null })
        assertEquals(Utils.getMoneyWith2Digits(BasketManager.salesHeader.amount), total(basket))
        // The header is a managed Realm object, so its type is changed in a write transaction;
        // after type 2 and an update, the total is expected to become a dash.
        host.realm.executeTransaction { BasketManager.salesHeader.type = 2 }
        BasketManager.updateBasketWithHeader()
        idleUntil { total(basket) == "-" }
    }

    @Test
    fun newServerPriceShowsChangedBarAndItsDialog() {
        host.add("1001", 2.0)
        // Raises a price list line on the server before the basket opens, so the basket finds one
        // line's price changed.
        host.backend.server.data.rows("priceListLines").first { it.str("systemId") == "P02" }.addProperty("unitPrice", 3.59)
        val (_, basket) = host.openBasket()
        val bar = basket.requireView().findViewById<View>(R.id.priceChangedLayout)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("1 ${TranslationManager.translate("Items")}", text(bar, R.id.priceChangedText))
        bar.performClick()
        // The dialog fragment is added asynchronously, so the test waits until its view exists.
        idleUntil { basket.childFragmentManager.fragments.any { it is PriceUpdatedSalesLinesDialogFragment && it.view != null } }
        val dialog = basket.childFragmentManager.fragments.first { it is PriceUpdatedSalesLinesDialogFragment }
        assertEquals(1, dialog.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test
    fun mergeJoinsLinesOfTheSameItem() {
        host.add("1003", 2.0)
        host.realm.executeTransaction {
            // Takes the first line with parentLineNo 0 and adds a second line of the same item and
            // unit for 3 more, with a line number 10000 higher and the same price at adding.
            val first = BasketManager.salesLines.first { line -> line.parentLineNo == 0 }
            val copy = SalesLine.initWithItem(first.item, first.unitOfMeasure, first.lineNo + 10000, 3.0)
            copy.actualPriceWhenAddedBasket = first.actualPriceWhenAddedBasket
            BasketManager.salesLines.add(copy)
        }
        val (activity, _) = host.openBasket()
        more(activity, "MergeLines")
        confirm()
        // After the merge, one line with parentLineNo 0 holds 2 + 3 = 5.
        assertEquals(listOf(5.0), BasketManager.salesLines.filter { it.parentLineNo == 0 }.map { it.quantity })
    }

    @Test
    fun removeAllEmptiesTheBasket() {
        host.add("1001", 2.0)
        val (activity, basket) = host.openBasket()
        more(activity, "RemoveAllItems")
        confirm()
        assertTrue(BasketManager.salesLines.isEmpty())
        // The empty view appears only after the list refreshes, so the test waits for it.
        idleUntil { basket.requireView().findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
    }

    /** Stands in for the WebView's page rendering, which Robolectric has not: one PDF page. */
    private class Page(activity: Activity) : WebView(activity) {
        /**
         * Lays out a document with default info and writes only a PDF header, enough for a file to
         * be created and read back.
         */
        override fun createPrintDocumentAdapter(documentName: String) = object : PrintDocumentAdapter() {
            override fun onLayout(old: PrintAttributes?, new: PrintAttributes, signal: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) =
                callback.onLayoutFinished(PrintDocumentInfo.Builder(documentName).build(), true)

            override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor, signal: CancellationSignal, callback: WriteResultCallback) {
                FileOutputStream(destination.fileDescriptor).write("%PDF-1.4".toByteArray())
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
        }
    }

    @Test
    fun printedPageGoesToPrintDialogOrIsSavedAsPdfWithAutoPrint() {
        host.add("1001", 2.0)
        val (activity, basket) = host.openBasket()
        val folder = File(Environment.getExternalStorageDirectory(), "Kestrel/Documents/PrintJobs")
        val page = Page(activity)
        PrintWebViewClient(page, basket).onPageFinished(page, "file:///android_asset/")
        // With auto print off, the page goes to the print dialog and no file is written; listFiles
        // gives null while the folder does not exist.
        assertTrue(folder.listFiles().isNullOrEmpty())

        Utils.currentUser!!.autoPrintStatus = true
        PrintWebViewClient(page, basket).onPageFinished(page, "file:///android_asset/")
        // With auto print on and no storage permission, saving is held back and exactly that one
        // permission is requested.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        PrintWebViewClient(page, basket).onPageFinished(page, "file:///android_asset/")
        // Once the permission is granted, the third call saves one file holding the page's bytes.
        assertEquals("%PDF-1.4", folder.listFiles()!!.single().readText())
    }

    @Test
    fun tappedLineIsEditedAndDeletedInItsEditor() {
        host.add("1001", 2.0)
        val (activity, basket) = host.openBasket()
        fun edit(): SalesLineDetailActivity {
            // Taps the detail area of the first row that has one; the basket starts the editor for
            // a result, and that intent is replayed into a real editor.
            rows(basket).first { it.findViewById<View>(R.id.lineDetailLayout) != null }.findViewById<View>(R.id.lineDetailLayout).performClick()
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(SalesLineDetailActivity::class.java.name, request.component!!.className)
            return Robolectric.buildActivity(SalesLineDetailActivity::class.java, request).setup().get()
        }
        fun View.input(id: Int) = findViewById<EdfInputWithoutLabel>(id)
        var editor = edit()
        // The editor shows its form as its single fragment.
        var dialog = editor.supportFragmentManager.fragments.single().requireView()
        dialog.input(R.id.quantityInput).text = "5"
        dialog.input(R.id.noteInput).text = "ring twice"
        dialog.findViewById<View>(R.id.updateButton).performClick()
        // The editor finishes asynchronously after the update, so the assertions wait for it.
        idleUntil { editor.isFinishing }
        val line = BasketManager.salesLines.first { it.parentLineNo == 0 }
        assertEquals(5.0 to "ring twice", line.quantity to line.note)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)

        editor = edit()
        dialog = editor.supportFragmentManager.fragments.single().requireView()
        dialog.findViewById<View>(R.id.deleteButton).performClick()
        idleUntil { editor.isFinishing }
        // Deleting the only item line leaves no sales lines at all.
        assertTrue(BasketManager.salesLines.isEmpty())
    }

    @Test
    fun checkoutShowsRecommendedPopularAndMissedItemsWhoseCardsFillTheBasket() {
        host.add("1001", 2.0)
        val (activity, basket) = host.openBasket()
        basket.requireView().findViewById<View>(R.id.btnPrimary).performClick()
        val request: Intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(HaveYouSeenTheseActivity::class.java.name, request.component!!.className)
        val upsell = Robolectric.buildActivity(HaveYouSeenTheseActivity::class.java, request).setup().get()
        // The upsell screen's pages live in a PhoneUIHolderFragment, the primary navigation
        // fragment of its container.
        val holder = upsell.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.childFragmentManager.primaryNavigationFragment as PhoneUIHolderFragment
        val tabs = holder.requireView().findViewById<TabLayout>(R.id.pageTabs)
        assertEquals(listOf("Recommended", "Popular", "PurchasedBefore").map { TranslationManager.translate(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Waits until every tab's list has loaded at least one item, for 10 s at most.
        idleUntil {
            holder.childFragmentManager.fragments.all { page ->
                (page.view?.findViewById<RecyclerView>(R.id.rvItems)?.adapter?.itemCount ?: 0) > 0
            }
        }
        // a card of the popular tab puts its item into the basket
        val popular = holder.childFragmentManager.fragments.map { it as ItemsFragment }.first { it.getParams()?.forWhat == ScreenType.PopularItems }
        // Picks an item that is not yet in the basket, so adding it shows up as a change.
        val itemId = popular.listItems.first { it.item?.id !in BasketManager.getItemIdsInBasket() }.item!!.id!!
        val card = MainScreen.card(popular, itemId)
        // The first unit row is wrapped in an ItemsAdapter.ViewHolder to reach its cart button.
        ItemsAdapter.ViewHolder(card.unitsLayout!!.getChildAt(0)).btnShoppingCart!!.performClick()
        idleUntil { itemId in BasketManager.getItemIdsInBasket() }
        // the way on opens checkout, whose result goes to the basket
        upsell.findViewById<View>(R.id.btnPrimary).performClick()
        val checkout = shadowOf(upsell).nextStartedActivity
        assertEquals(BasketOperationsActivity::class.java.name, checkout.component!!.className)
        // FLAG_ACTIVITY_FORWARD_RESULT hands checkout's result to the basket that started the
        // upsell screen, which then finishes.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, checkout.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        assertEquals(BasketFragment.operationsIntent(upsell).getStringExtra("appBarTitle"), checkout.getStringExtra("appBarTitle"))
        assertTrue(upsell.isFinishing)
    }

    @Test
    fun upsellBackArrowClosesIt() {
        host.add("1001", 2.0)
        // Started with no intent extras; the back arrow alone must close it.
        val upsell = Robolectric.buildActivity(HaveYouSeenTheseActivity::class.java).setup().get()
        upsell.appBar.backLayout.performClick()
        assertTrue(upsell.isFinishing)
    }

    private fun editor(lineId: String) =
        Robolectric.buildActivity(SalesLineDetailActivity::class.java, Intent().putExtra("SalesLineId", lineId)).setup().get()

    @Test
    @Config(qualifiers = "de")
    fun editorFindsThePromotionOfAQuantityShownWithADecimalComma() {
        host.realm.executeTransaction {
            // A promotion line for item 1010 by KG from 2.0, so 2.5 KG qualifies for 19.5.
            it.insertOrUpdate(PriceListLine().apply { systemId = "P99"; itemId = "1010"; unitOfMeasureCode = "KG"; minimumQuantity = 2.0; unitPrice = 19.5; promotion = true })
        }
        host.add("1010", 2.5, "KG")
        val dialog = editor(BasketManager.salesLines.single().id!!).supportFragmentManager.fragments.single().requireView()
        // Under the de qualifier the quantity shows with a decimal comma, and the editor still
        // matches it to the promotion.
        assertEquals("2,5", dialog.findViewById<EdfInputWithoutLabel>(R.id.quantityInput).text)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.promoLabel).visibility)
        assertEquals(Utils.getMoney(19.5), text(dialog, R.id.listPrice))
        // a lone decimal comma is no quantity: the line stays and the editor says so
        dialog.findViewById<EdfInputWithoutLabel>(R.id.quantityInput).text = ","
        dialog.findViewById<View>(R.id.updateButton).performClick()
        assertEquals(2.5, BasketManager.salesLines.single().quantity, 0.0)
        // The refusal appears in the host's message dialog, read through BasketHost.dialogView.
        assertEquals(TranslationManager.translate("EnterNewQuantity"), text(BasketHost.dialogView(), R.id.tvMessage))
    }

    @Test
    fun editorOfALineNoLongerThereCloses() {
        // A line id that is not in the basket makes the editor finish during setup.
        assertTrue(editor("gone").isFinishing)
    }
}
