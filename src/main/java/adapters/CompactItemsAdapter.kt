/*
 * Shows the non-null entries of a list of items as compact cards and keeps each card's basket chip
 * in step with BasketManager. The constructor copies the items into [shown], and [refresh] takes
 * that copy again from the same list object, so a caller changes that list and then calls
 * [refresh]. Binding a card fills its width, picture, name and price, then lets subclasses add to
 * the price, then attaches a chip listener and draws the chip from the basket quantity. Subclasses
 * swap the holder, the chip listener, the quantity text and the basket callback through the
 * protected open hooks. [ViewHolder.handleItemTap] asks for a quantity and hands it to
 * BasketManager.setItem.
 */
package adapters

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.basket.ui.BasketChipListener
import app.basket.ui.ItemChangedCallback
import com.aldatix.R
import com.aldatix.libraries.ui.components.chips.ChipActionListener
import com.aldatix.libraries.ui.components.chips.EdfActionChip
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Item
import com.aldatix.shared.utils.Utils
import helpers.ImageManager
import io.realm.Realm

/**
 * Compact item cards of a horizontal list: image, name, price in the sales unit and a +/- chip
 * that changes the basket (BasketChipListener). [refresh] redraws the cards after [items] changed
 * and then calls [onLoaded].
 */
open class CompactItemsAdapter(
    private val cardType: CardViewType,
    val context: Context,
    protected val realm: Realm,
    private val items: List<Item?>,
    private val onItemClick: (id: String, unitOfMeasureCode: String) -> Unit,
    private val onLoaded: () -> Unit
) : RecyclerView.Adapter<CompactItemsAdapter.ViewHolder>() {

    /**
     * The list the cards are drawn from, and the list every adapter position refers to. For
     * example, items [A, null, B] give [A, B], so B is at position 1, not 2.
     */
    private var shown: List<Item> = items.filterNotNull()

    /**
     * The whole list may change length, so everything is redrawn rather than single items.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun refresh() {
        shown = items.filterNotNull()
        // getItemCount already returns the new size when onLoaded runs just after.
        notifyDataSetChanged()
        onLoaded()
    }

    override fun getItemCount(): Int = shown.size

    /**
     * Inflates against the parent to get its layout params without attaching the card.
     * createHolder lets a subclass choose the holder type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        createHolder(LayoutInflater.from(parent.context).inflate(R.layout.compact_item_card, parent, false))

    protected open fun createHolder(view: View): ViewHolder = ViewHolder(view)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = shown[position]
        val unit = item.objSalesunitOfMeasure
        // Set on every bind because holders are recycled between cards: 200 dp for BIG cards and
        // 150 dp for SMALL cards, converted to pixels.
        holder.itemView.layoutParams.width = Utils.convertDpToPixel(if (cardType == CardViewType.BIG) 200f else 150f, context).toInt()
        holder.tvItemName.text = item.itemName
        // Clears the picture first, so a recycled card does not show the previous item's image
        // while loading. It also stays blank when the visual is null or empty.
        holder.imgItem.setImageDrawable(null)
        item.getVisual()?.takeIf { it.isNotEmpty() }?.let { ImageManager.loadImage(holder.imgItem, it) }
        // An item without a sales unit gets an empty price text. bindPrice runs afterwards and can
        // add to it.
        holder.tvPrice.text = unit?.let { item.getPriceForUnit(it) } ?: ""
        bindPrice(holder, item)
        // A missing id or unit code is passed on as an empty string, never as null.
        holder.itemView.setOnClickListener { onItemClick(item.id ?: "", unit?.code ?: "") }
        // Built again on each bind because the holder, and so the position, changes as cards are
        // recycled.
        holder.actionChip.listener = listener(item, holder, position)
        // The final 0.0 fills shownQuantity, which updateQuantityViews does not read.
        holder.updateQuantityViews(
            holder.actionChip.tvAction, holder.actionChip.removeButton, item, holder.actionChip.btnShoppingCart, 0.0
        )
    }

    protected open fun bindPrice(holder: ViewHolder, item: Item) {}

    protected open fun listener(item: Item, holder: ViewHolder, position: Int): ChipActionListener =
        BasketChipListener(item, this, holder.actionChip.btnShoppingCart, holder, position)

    /** Basket quantity text of the chip; [MeasureCompactItemsAdapter] writes it with decimals. */
    protected open fun quantityText(quantity: Double): String = Utils.getDoubleToShow(quantity)

    /**
     * Declared as an inner class so it can reach the adapter's context and quantityText, and
     * declared open so subclasses can extend it.
     */
    open inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgItem: ImageView = view.findViewById(R.id.imgItem)
        val tvItemName: TextView = view.findViewById(R.id.tvItemName)
        val tvOldPrice: TextView = view.findViewById(R.id.tvOldPrice)
        val tvPrice: TextView = view.findViewById(R.id.tvPrice)
        val actionChip: EdfActionChip = view.findViewById(R.id.actionChip)

        /**
         * Draws the chip from the basket: the quantity and the remove button while the item is in
         * it, the remove button activated (lowers by one) above one unit. The basket, not
         * [shownQuantity] (what the chip showed before), gives the quantity.
         */
        fun updateQuantityViews(
            actionTextView: TextView, removeButton: Button, item: Item,
            btnShoppingCart: AppCompatImageView, shownQuantity: Double
        ) {
            // Counted in the sales unit. An item without one counts as 0.0, which hides the
            // quantity and the remove button.
            val quantity = item.objSalesunitOfMeasure?.let { BasketManager.getBasketQuantityOfItem(item, it) } ?: 0.0
            val inBasket = quantity > 0.0
            actionTextView.text = quantityText(quantity)
            actionTextView.visibility = if (inBasket) View.VISIBLE else View.GONE
            removeButton.visibility = if (inBasket) View.VISIBLE else View.GONE
            removeButton.isActivated = quantity > 1.0
            // For example, 2.0 gives an activated "-", 1.0 gives a plain "x", and 0.0 hides the
            // button.
            removeButton.text = if (quantity > 1.0) "-" else "x"
            btnShoppingCart.isActivated = inBasket
        }

        /** Asks for the quantity to put in the basket. */
        fun handleItemTap(item: Item, position: Int) {
            // Without a sales unit there is nothing to set, so no dialog opens.
            val unit = item.objSalesunitOfMeasure ?: return
            // The same manager is also handed to the basket callback.
            val manager = DialogManager(context)
            manager.showInputDialog(
                TranslationManager.translate("Basket"),
                TranslationManager.translate("EnterNewQuantity"),
                TranslationManager.translate("OK"),
                inputText = actionChip.tvAction.text.toString(),
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                handlers = null
            ) { text ->
                val quantity = text.replace(",", ".").toDoubleOrNull() ?: return@showInputDialog
                // Runs only when the text parses, with a comma read as a decimal point, so "1,5"
                // becomes 1.5. Text that does not parse, such as an empty string, closes the
                // dialog without changing the basket.
                BasketManager.setItem(item, quantity, unit, "", 0, itemChangedCallback(manager, position))
            }
        }
    }

    /**
     * The hook that lets a subclass answer the basket change differently.
     */
    protected open fun itemChangedCallback(manager: DialogManager, position: Int): BasketCallback =
        ItemChangedCallback(manager, this, position)
}
