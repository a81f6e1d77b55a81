/*
 * Runs the pre-order campaign screens of the main screen under Robolectric and checks what ends up
 * in the basket that BasketManager holds. Each test gets a fresh MainScreen field, which the After
 * method stops. Taps go through screen.tap with a list, a row position and a child view id. The
 * basket helper turns every sales line into one string, so a single list assertion covers the
 * item, the campaign, the campaign line and the quantity together.
 */
package com.aldatix.preordercampaigns

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.MainScreen
import com.aldatix.R
import com.aldatix.managers.BasketManager
import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignLine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PreOrderCampaignsTest {
    private val screen = MainScreen()

    @After
    fun stop() = screen.stop()

    /**
     * A line with no campaign gives an empty campaign part and 0 as its line number, as in
     * "1011//0/12.0".
     */
    private fun basket() = BasketManager.salesLines.map { "${it.item?.id}/${it.preOrderCampaignNo}/${it.preOrderCampaignLineNo}/${it.quantity}" }

    private fun list(): RecyclerView = screen.view(R.id.recyclerView)

    @Test
    fun campaignsListOpensTheLinesOfACampaign() {
        screen.view<View>(R.id.preOrderCampaignsHeader).findViewById<View>(R.id.tvViewAll).performClick()
        screen.idle()
        // The "view all" link opens a list with the two campaigns of the synced data, and each
        // campaign's lines list also has two rows.
        assertEquals(2, list().adapter!!.itemCount)
        screen.tap(list(), 0, R.id.cardLayout)
        assertEquals(R.id.preOrderCampaignLinesFragment2, screen.destination())
        assertEquals(2, list().adapter!!.itemCount)
    }

    @Test
    fun campaignLinesGoToTheBasketByStepsAndTypedQuantity() {
        screen.tap(screen.view(R.id.rvPreOrderCampaignHeaders), 0, R.id.cardLayout)
        screen.tap(list(), 0, R.id.add_button)
        screen.tap(list(), 0, R.id.add_button)
        screen.tap(list(), 0, R.id.remove_button)
        assertEquals(listOf("1003/PC-NEWYEAR/10000/1.0"), basket())
        // The price is a Double, so it is compared within 1e-9 and not exactly.
        assertEquals(19.90, BasketManager.salesLines.single().actualPrice, 1e-9)
        screen.tap(list(), 0, R.id.quantity_textView)
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        dialog.findViewById<EditText>(R.id.editText).setText("5")
        // Confirming the typed 5 sets the quantity to 5.0 rather than adding to the 1.0 already
        // there, which would give 6.0.
        dialog.findViewById<View>(R.id.positiveButton).performClick()
        screen.idle()
        assertEquals(listOf("1003/PC-NEWYEAR/10000/5.0"), basket())
    }

    @Test
    fun addAfterARefusedAddShowsItsQuantity() {
        screen.tap(screen.view(R.id.rvPreOrderCampaignHeaders), 0, R.id.cardLayout)
        val juice = screen.realm.where(Item::class.java).equalTo("id", "1003").findFirst()!!
        // With zero inventory the first add is refused. Stock is restored before the second tap,
        // so the row must then show a visible quantity of "1", which is only true if the refused
        // tap counted nothing.
        screen.realm.executeTransaction { juice.inventoryQuantity = 0 }
        screen.tap(list(), 0, R.id.add_button)
        screen.realm.executeTransaction { juice.inventoryQuantity = 96 }
        screen.tap(list(), 0, R.id.add_button)
        val quantity = list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.quantity_textView)
        assertEquals("1" to View.VISIBLE, quantity.text.toString() to quantity.visibility)
    }

    @Test
    fun expiredCampaignLinesLeaveTheBasketWithTheirDeposits() {
        val water = screen.realm.where(Item::class.java).equalTo("id", "1001").findFirst()!!
        val line = screen.realm.where(PreOrderCampaignLine::class.java).equalTo("headerNo", "PC-SPRING").findFirst()!!
        // The spring campaign's line is pointed at item 1001 in unit CASE before that item is
        // added under it.
        screen.realm.executeTransaction { line.itemId = "1001"; line.unitOfMeasureCode = "CASE" }
        BasketManager.increaseItem(water, 2.0, line.getUnitOfMeasure(water)!!, "PC-SPRING", line.lineNo, null)
        // Adding the campaign line also puts two lines with no campaign ahead of it: 1011 at 12.0
        // and 1012 at 2.0.
        assertEquals(listOf("1011//0/12.0", "1012//0/2.0", "1001/PC-SPRING/10000/2.0"), basket())
        screen.tap(screen.view(R.id.rvPreOrderCampaignHeaders), 0, R.id.cardLayout)
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.idle()
        // After a campaign is opened and left with back, all three lines are gone, including the
        // two that carry no campaign.
        assertEquals(emptyList<String>(), basket())
    }
}
