package com.aldatix.shared

import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.base.BaseActivity
import com.aldatix.item.adapter.AddToBasketDialogCallback
import com.aldatix.item.adapter.ItemsAdapter
import com.aldatix.managers.BasketManager
import com.aldatix.models.Item
import com.aldatix.models.ListItem
import com.aldatix.models.UnitOfMeasure
import com.aldatix.models.enum_.ItemLayoutType
import com.aldatix.shared.activities.BarcodeScannerActivity
import com.aldatix.shared.utils.Utils

/**
 * The item modal opened for a scanned barcode (extra "modalType" 0, the only type): shows the card
 * of "itemId" and, when the code carried a quantity ("count"), adds it through the card. After a
 * camera scan ("fromCamera") closing it opens the scanner again, unless the user's scanner closes
 * once an item is found.
 */
class ModalActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modal)
        val item = realm!!.where(Item::class.java).equalTo("id", intent.getStringExtra("itemId")).findFirst()!!
        val adapter = ItemsAdapter(
            this, realm!!, arrayListOf(ListItem(0, item, null, null, ItemLayoutType.Normal, false)),
            true, resources.displayMetrics.widthPixels
        ) {}
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        val count = intent.getStringExtra("count")
        if (!count.isNullOrEmpty()) {
            // Once the card is laid out, the quantity goes in through its unit control, whose
            // count the card's callback then shows.
            recyclerView.post {
                val card = recyclerView.findViewHolderForAdapterPosition(0) as ItemsAdapter.ViewHolder
                val unitRow = ItemsAdapter.ViewHolder(card.unitsLayout!!.getChildAt(0))
                val cart = unitRow.btnShoppingCart as ImageView
                BasketManager.increaseItem(
                    item, count.toDouble(), cart.tag as UnitOfMeasure,
                    completion = AddToBasketDialogCallback(adapter, cart, item, unitRow)
                )
            }
        }
    }

    override fun finish() {
        super.finish()
        if (intent.getBooleanExtra("fromCamera", false) && Utils.currentUser?.autoCloseScannerAfterItemFoundStatus == false) {
            BarcodeScannerActivity.current?.readBarcode(null)
        }
    }

    override fun showNotification(message: String?) {
        Utils.saveToGlobals("openAfterNotification", 2)
        Utils.saveToGlobals("notificationMessage", "$message")
    }
}
