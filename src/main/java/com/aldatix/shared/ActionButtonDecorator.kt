package com.aldatix.shared

import android.view.View
import android.widget.TextView
import com.aldatix.managers.BasketManager
import com.aldatix.models.Item
import com.aldatix.models.UnitOfMeasure
import com.aldatix.shared.utils.Utils

/** Draws an item card's quantity control from the basket. */
object ActionButtonDecorator {

    /**
     * Shows the basket quantity of [item] in [count], with [minus] only while it is in the basket
     * and [cart] activated then. The unit counted is the one tagged on [cart], else the item's
     * sales unit.
     */
    @JvmStatic
    fun updateItemViewStatus(item: Item, count: TextView, minus: View?, cart: View) {
        val unit = cart.tag as? UnitOfMeasure ?: item.objSalesunitOfMeasure
        val quantity = unit?.let { BasketManager.getBasketQuantityOfItem(item, it) } ?: 0.0
        val inBasket = quantity > 0.0
        count.text = if (inBasket) Utils.getDoubleToShow(quantity) else ""
        count.visibility = if (inBasket) View.VISIBLE else View.GONE
        minus?.visibility = if (inBasket) View.VISIBLE else View.GONE
        cart.isActivated = inBasket
    }
}
