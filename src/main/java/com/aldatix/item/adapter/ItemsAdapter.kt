/*
 * Binds a flat list of ListItem rows, each drawn by its ItemLayoutType. Title rows only show a
 * category name. Item cards fill in name, stock, image and price, then rebuild one quantity row
 * per unit in bindUnit. Those rows call BasketManager with a callback class picked by layout type,
 * and the quantity label opens askQuantity. Deposit texts are cached per item and unit until
 * setLoading(true) clears them on the next bind. Favorites are flipped in a Realm transaction and
 * announced by broadcast.
 */
package com.aldatix.item.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.charts.LastPriceChartHelper
import com.aldatix.R
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.DepositReference
import com.aldatix.models.Item
import com.aldatix.models.LastPrice
import com.aldatix.models.ListItem
import com.aldatix.models.UnitOfMeasure
import com.aldatix.models.enum_.ItemLayoutType
import com.aldatix.shared.ActionButtonDecorator
import com.aldatix.shared.utils.Utils
import helpers.ImageManager
import io.realm.Realm
import io.realm.Sort

/**
 * The rows of an item list: group titles, and item cards drawn by their [ItemLayoutType] (Normal
 * with last price, Simple, SimpleWithOutImage, UOM with a quantity control per unit). A card adds,
 * lowers and sets its quantity through BasketManager in the unit of its control; a tap elsewhere
 * opens the item ([onItemClick]).
 */
class ItemsAdapter(
    val context: Context,
    private val realm: Realm,
    private val items: ArrayList<ListItem>,
    private val linear: Boolean,
    private val itemWidth: Int,
    private val onItemClick: (itemId: String) -> Unit
) : RecyclerView.Adapter<ItemsAdapter.ViewHolder>() {

    var isAnimationEnabled = true
    /**
     * This is the divisor of itemWidth for grid cards, and setColumnCount keeps it at 1 or more.
     */
    private var columnCount = 1

    /** True after a basket change: the deposit texts are read again at the next bind. */
    private var loading = false
    /**
     * Cache for depositText, keyed "itemId|unitCode". It is emptied once on the first bind after
     * setLoading(true).
     */
    private val depositTexts = HashMap<String, String>()

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setColumnCount(count: Int) {
        // The lower bound avoids dividing by zero in onBindViewHolder, so 0 becomes 1. The full
        // refresh then recomputes every card width.
        columnCount = count.coerceAtLeast(1)
        notifyDataSetChanged()
    }

    /**
     * Gives -1 when no row holds the item. Title rows have no item, so they never match.
     */
    fun indexOfItem(itemId: String): Int = items.indexOfFirst { it.item?.id == itemId }

    fun getDisplayedItems(): List<ListItem>? = items

    override fun getItemCount(): Int = items.size

    /**
     * The ItemLayoutType value is the view type, and ItemLayoutType.get turns it back into the
     * type.
     */
    override fun getItemViewType(position: Int): Int = items[position].type.value

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Both title types share one layout, and every card type shares item_card.
        val layout = when (ItemLayoutType.get(viewType)) {
            ItemLayoutType.GroupTitle, ItemLayoutType.GroupTitleSearch -> R.layout.item_group_title
            else -> R.layout.item_card
        }
        return ViewHolder(inflater.inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val listItem = items[position]
        // A holder with a title view is a title row, so binding ends here. Main categories show
        // their own name, and other rows show the subcategory name or fall back to the category
        // name.
        holder.tvGroupTitle?.let { title ->
            title.text = if (listItem.isMain()) listItem.category?.name else listItem.subCategoryName ?: listItem.category?.name
            return
        }
        val item = listItem.item ?: return
        // For example, itemWidth 900 with 3 columns gives each card 300 px. Linear lists keep the
        // layout's width.
        if (!linear) holder.itemView.layoutParams.width = itemWidth / columnCount
        // Clearing here makes the deposit texts rebuild from Realm after a basket change.
        // Resetting the flag limits this to one bind.
        if (loading) {
            depositTexts.clear()
            loading = false
        }
        holder.tvItemName?.text = item.itemName
        holder.tvItemNo?.text = "#${item.id}"
        holder.tvStock?.apply {
            text = item.getStockText()
            setTextColor(item.getStockForegroundColor(context))
            setBackgroundColor(item.getStockBackgroundColor(context))
        }
        holder.tvNew?.apply {
            text = TranslationManager.translate("NewItem")
            visibility = if (item.isNew == true) View.VISIBLE else View.GONE
        }
        holder.imgItem?.apply {
            visibility = if (listItem.type == ItemLayoutType.SimpleWithOutImage) View.GONE else View.VISIBLE
            // The old picture is cleared first so a recycled card never shows another item's
            // image. A null or empty visual leaves the card blank.
            setImageDrawable(null)
            item.getVisual()?.takeIf { it.isNotEmpty() }?.let { ImageManager.loadImage(this, it) }
        }
        holder.btnFavorite?.apply {
            setImageResource(if (item.isLiked) R.drawable.ic_favorite else R.drawable.ic_favorite_border)
            // The position is read at tap time, not at bind time.
            setOnClickListener { toggleFavorite(item, holder.bindingAdapterPosition) }
        }
        holder.itemArea?.setOnClickListener { item.id?.let(onItemClick) }
        holder.imgItem?.setOnClickListener { item.id?.let(onItemClick) }

        // UOM cards list every unit, smallest quantityPer first, with a null counted as 1.0. For
        // example, 24, null and 6 order as null, 6, 24. Other types show only the sales unit, or
        // no unit row when it is null.
        val units = if (listItem.type == ItemLayoutType.UOM) {
            (item.itemUnitOfMeasures ?: emptyList<UnitOfMeasure>()).sortedBy { it.quantityPer ?: 1.0 }
        } else {
            listOfNotNull(item.objSalesunitOfMeasure)
        }
        holder.tvPrice?.apply {
            val sales = item.objSalesunitOfMeasure
            // UOM prices appear in the unit rows, so here the text stays empty and the view is
            // hidden.
            text = if (listItem.type == ItemLayoutType.UOM || sales == null) "" else item.getPriceForUnit(sales)
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
        holder.tvDeposit?.apply {
            // Only the first listed unit's deposits are shown, and for UOM cards that is the
            // smallest unit.
            text = units.firstOrNull()?.let { depositText(item, it) } ?: ""
            visibility = if (item.hasDeposit == true && text.isNotEmpty()) View.VISIBLE else View.GONE
        }
        holder.lastPriceLayout?.let { layout ->
            val drawn = if (listItem.type == ItemLayoutType.Normal) {
                // The layout is hidden for any type other than Normal, and also when drawChart
                // returns 0.
                LastPriceChartHelper.instance.drawChart(context, item, lastPrice(item), layout, 12f)
            } else 0
            layout.visibility = if (drawn == 0) View.GONE else View.VISIBLE
        }
        holder.unitsLayout?.let { layout ->
            layout.removeAllViews()
            units.forEach { unit ->
                val row = ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_unit_row, layout, false))
                layout.addView(row.itemView)
                bindUnit(row, item, unit, listItem.type, holder.bindingAdapterPosition)
            }
        }
    }

    private fun bindUnit(row: ViewHolder, item: Item, unit: UnitOfMeasure, type: ItemLayoutType, position: Int) {
        row.tvUnit?.text = if (type == ItemLayoutType.UOM) {
            "${item.getMeasureTextForUnit(unit)}  ${item.getPriceForUnit(unit)}"
        } else item.getMeasureTextForUnit(unit)
        // item_unit_row must contain btnShoppingCart and tvAddedItemCount, or these casts throw.
        val cart = row.btnShoppingCart!! as ImageView
        cart.tag = unit
        ActionButtonDecorator.updateItemViewStatus(item, row.tvAddedItemCount!!, row.btnMinus, cart)
        cart.setOnClickListener {
            // UOM, Simple and SimpleWithOutImage each get their own callback class, and every
            // other type uses AddToBasketSnackBarCallback.
            val callback: BasketCallback = when (type) {
                ItemLayoutType.UOM -> AddToBasketSnackBarAnimatedCallback(this, cart, item, row)
                ItemLayoutType.Simple -> AddToBasketSnackBarAltCallback(this, cart, item, row)
                ItemLayoutType.SimpleWithOutImage -> AddToBasketSnackBarAnimatedAltCallback(this, cart, item, row)
                else -> AddToBasketSnackBarCallback(this, cart, item, row)
            }
            // Each tap adds 1.0 of this unit with no campaign, given as "" and 0.
            BasketManager.increaseItem(item, 1.0, unit, "", 0, callback)
        }
        row.btnMinus?.setOnClickListener {
            // UOM rows use the Alt remove callback.
            val callback = if (type == ItemLayoutType.UOM) RemoveFromBasketSnackBarAltCallback(this)
            else RemoveFromBasketSnackBarCallback(this)
            BasketManager.decreaseItem(item, 1.0, unit, "", 0, callback)
        }
        // position is the one captured when the card was bound.
        row.tvAddedItemCount?.setOnClickListener { askQuantity(row, cart, item, unit, type, position) }
    }

    /** Sets the quantity typed in a dialog; 0 removes the item. */
    private fun askQuantity(row: ViewHolder, cart: ImageView, item: Item, unit: UnitOfMeasure, type: ItemLayoutType, position: Int) {
        val current = BasketManager.getBasketQuantityOfItem(item, unit)
        val dialogManager = DialogManager(context)
        dialogManager.showInputDialog(
            TranslationManager.translate("Basket"),
            TranslationManager.translate("EnterNewQuantity"),
            TranslationManager.translate("OK"),
            inputText = Utils.getDoubleToShow(current),
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
            handlers = null
        ) { text ->
            val quantity = text.replace(",", ".").toDoubleOrNull() ?: return@showInputDialog
            dialogManager.hide()
            // Zero deletes this unit's line, and any other number replaces the quantity.
            if (quantity == 0.0) {
                BasketManager.deleteItem(item, unit, "", 0, RemoveFromBasketDialogCallback(this))
            } else {
                val callback = if (type == ItemLayoutType.UOM) AddToBasketDialogAltCallback(this, cart, item, row)
                else AddToBasketDialogCallback(this, cart, item, row)
                BasketManager.setItem(item, quantity, unit, "", 0, callback)
            }
            // The row refresh is requested right after the basket call, without waiting for its
            // callback.
            NotifyItemChangedFunction(this).invoke(position)
        }
    }

    private fun toggleFavorite(item: Item, position: Int) {
        // The item must be managed by this realm and be on its thread.
        realm.executeTransaction { item.isLiked = !item.isLiked }
        // The broadcast is limited to this app's package and carries the item id.
        context.sendBroadcast(Intent("FavoritesChanged").putExtra("itemId", item.id).setPackage(context.packageName))
        NotifyItemChangedAltFunction(this).invoke(position)
    }


    /** "Deposit: 6 x Deposit bottle" for the deposits one [unit] of the item brings. */
    private fun depositText(item: Item, unit: UnitOfMeasure): String = depositTexts.getOrPut("${item.id}|${unit.code}") {
        // Empty results are cached too, so items without deposits are queried only once until the
        // next clear. The deposit name comes from the linked item, then from a lookup by id, then
        // from the raw id.
        realm.where(DepositReference::class.java)
            .equalTo("itemId", item.id)
            .equalTo("unitOfMeasureCode", unit.code)
            .findAll()
            .joinToString(", ") { reference ->
                val deposit = reference.deopositItem
                    ?: realm.where(Item::class.java).equalTo("id", reference.depositItemId).findFirst()
                "${Utils.getDoubleToShow(reference.depositQuantity)} x ${deposit?.itemName ?: reference.depositItemId}"
            }
            .let { if (it.isEmpty()) it else "${TranslationManager.translate("Deposit")}: $it" }
    }

    /**
     * Gives the newest price by date for the customer id stored in shared preferences, or null
     * when none exists.
     */
    private fun lastPrice(item: Item): LastPrice? = realm.where(LastPrice::class.java)
        .equalTo("itemId", item.id)
        .equalTo("customerId", Utils.getCustomerIdFromSP())
        .sort("date", Sort.DESCENDING)
        .findFirst()

    /** A row: a group title, an item card, or one unit's quantity control of a card. */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Each field is null when the inflated layout lacks that view. This lets one class serve
        // title rows, cards and unit rows.
        val tvGroupTitle: TextView? = view.findViewById(R.id.tvGroupTitle)
        val imgItem: ImageView? = view.findViewById(R.id.imgItem)
        val itemArea: View? = view.findViewById(R.id.itemArea)
        val tvItemName: TextView? = view.findViewById(R.id.tvItemName)
        val tvItemNo: TextView? = view.findViewById(R.id.tvItemNo)
        val tvStock: TextView? = view.findViewById(R.id.tvStock)
        val tvNew: TextView? = view.findViewById(R.id.tvNew)
        val tvPrice: TextView? = view.findViewById(R.id.tvPrice)
        val tvDeposit: TextView? = view.findViewById(R.id.tvDeposit)
        val btnFavorite: ImageView? = view.findViewById(R.id.btnFavorite)
        val lastPriceLayout: LinearLayout? = view.findViewById(R.id.lastPriceLayout)
        val unitsLayout: LinearLayout? = view.findViewById(R.id.unitsLayout)
        val tvUnit: TextView? = view.findViewById(R.id.tvUnit)
        val tvAddedItemCount: TextView? = view.findViewById(R.id.tvAddedItemCount)
        val btnMinus: View? = view.findViewById(R.id.btnMinus)
        val btnShoppingCart: View? = view.findViewById(R.id.btnShoppingCart)
    }
}
