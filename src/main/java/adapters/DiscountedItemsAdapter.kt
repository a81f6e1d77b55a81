package adapters

import android.content.Context
import android.graphics.Paint
import android.view.View
import app.basket.price.PriceCalculator
import com.aldatix.models.Item
import com.aldatix.shared.utils.Utils
import io.realm.Realm

/**
 * Big compact cards of the discounted items; with [showOldPrice] the price before the promotion is
 * shown struck through. A tap hands the item to [onClick].
 */
class DiscountedItemsAdapter(
    context: Context,
    realm: Realm,
    private val showOldPrice: Boolean,
    items: List<Item?>,
    onClick: (Click) -> Unit
) : CompactItemsAdapter(CardViewType.BIG, context, realm, items, { id, unitOfMeasureCode -> onClick(Click(id, unitOfMeasureCode)) }, {}) {

    /** The tapped item and the unit its card shows. */
    class Click(val itemId: String?, val unitOfMeasureCode: String?)

    override fun bindPrice(holder: ViewHolder, item: Item) {
        val unit = item.objSalesunitOfMeasure
        val price = unit?.let { PriceCalculator.getInstance().getListPrice(item, it, 1.0, null) }
        val discounted = showOldPrice && price != null && price.oldPrice > price.price
        holder.tvOldPrice.visibility = if (discounted) View.VISIBLE else View.GONE
        if (discounted) {
            holder.tvOldPrice.text = Utils.getMoney(price!!.oldPrice)
            holder.tvOldPrice.paintFlags = holder.tvOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }
    }
}
