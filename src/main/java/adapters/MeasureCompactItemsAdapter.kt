/*
 * Shows the same compact cards for items sold by measure and changes only the hooks: the holder
 * type, the chip listener, the quantity text and the basket callback.
 */
package adapters

import android.content.Context
import android.view.View
import app.basket.ui.MeasureChipListener
import app.basket.ui.MeasureItemChangedCallback
import com.aldatix.libraries.ui.components.chips.ChipActionListener
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketCallback
import com.aldatix.models.Item
import com.aldatix.shared.utils.Utils
import io.realm.Realm

/**
 * The compact item cards for items sold by measure (weight, length): the chip shows the basket
 * quantity with its decimals, and its taps go to MeasureChipListener.
 */
class MeasureCompactItemsAdapter(
    cardType: CardViewType,
    context: Context,
    realm: Realm,
    items: List<Item?>,
    onItemClick: (id: String, unitOfMeasureCode: String) -> Unit,
    onLoaded: () -> Unit
) : CompactItemsAdapter(cardType, context, realm, items, onItemClick, onLoaded) {

    /**
     * Every holder is an ItemViewHolder, so the cast in the listener below always holds.
     */
    override fun createHolder(view: View): ViewHolder = ItemViewHolder(view)

    /**
     * This cast depends on createHolder above. Changing one without the other fails at bind time.
     */
    override fun listener(item: Item, holder: ViewHolder, position: Int): ChipActionListener =
        MeasureChipListener(item, this, holder.actionChip.btnShoppingCart, holder as ItemViewHolder, position)

    /**
     * Uses a different Utils formatter than the base adapter does.
     */
    override fun quantityText(quantity: Double): String = Utils.getDoubleToShowMax3Digit(quantity)

    override fun itemChangedCallback(manager: DialogManager, position: Int): BasketCallback =
        MeasureItemChangedCallback(manager, this, position)

    inner class ItemViewHolder(view: View) : ViewHolder(view)
}
