/*
 * Shows one card per pre-order campaign header, sized by layoutMode: mode 1 gives fixed-width
 * cards that fill the height with per-position side margins, and mode 2 gives full-width cards
 * with 16dp margins. onBindViewHolder sets the margins first, then bind re-reads the header from
 * Realm by its no and keeps the campaign lines whose unit passes the sales-unit check. bind loads
 * each kept line's item, shows at most five thumbnails in a horizontal list and shows a "+N" count
 * for the rest. A card click and a tap on the thumbnail list both send header.no to
 * onHeaderClickListener.
 */
package app.basket.ui

import android.app.Activity
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aldatix.R
import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.views.TranslatableTextView

import io.realm.Realm
import io.realm.RealmList

/**
 * layoutMode is compared only with 1 and 2. Any other value leaves the card's layout params and
 * margins as inflated.
 */
class PreOrderHeaderAdapter(
    private val activity: Activity,
    private val realm: Realm,
    private val headerList: List<PreOrderCampaignHeader>,
    private val layoutMode: Int,
    private val onHeaderClickListener: (String) -> Unit
) : RecyclerView.Adapter<PreOrderHeaderAdapter.HeaderViewHolder>() {

    inner class HeaderViewHolder(headerView: View) :
        RecyclerView.ViewHolder(headerView) {
        val cardLayout: LinearLayout = itemView.findViewById(R.id.cardLayout)
        val itemsRecycler: RecyclerView = itemView.findViewById(R.id.rcyItems)
        fun bind(header: PreOrderCampaignHeader) {
            val txtHeaderName = itemView.findViewById<AppCompatTextView>(R.id.txtHeaderName)
            val txtHeaderNo = itemView.findViewById<AppCompatTextView>(R.id.txtHeaderNo)
            val itemRecycler = itemView.findViewById<RecyclerView>(R.id.rcyItems)
            val tvMoreCount = itemView.findViewById<AppCompatTextView>(R.id.tvMoreCount)
            val more = itemView.findViewById<TranslatableTextView>(R.id.more)
            // Mode 1 stretches the card's height and mode 2 its width. Any other mode writes the
            // same params back unchanged.
            val layoutParams: ViewGroup.LayoutParams? = cardLayout.layoutParams
            when (layoutMode) {
                1 -> layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
                2 -> layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            cardLayout.layoutParams = layoutParams
            txtHeaderName.text = header.name
            txtHeaderNo.text = "#${header.no}"
            // The header is fetched again by no, so its lines come from Realm rather than from the
            // passed object. header.no must be non-null, or !! throws.
            val itemRealmList = realm.where(PreOrderCampaignHeader::class.java)
                .equalTo("no", header.no!!)
                .findFirst()
            val campaignLineList = arrayListOf<PreOrderCampaignLine>()
            itemRealmList?.preOrderCampaignLines?.let {
                for (line in it) {
                    // A line is skipped when the query is null or no item has the line's itemId.
                    val filteredItem = Item.getItemsQuery(realm, false)?.equalTo("id", line.itemId)?.and()?.findFirst()
                    filteredItem?.let { item ->
                        for (unitOfMeasure in item.itemUnitOfMeasures!!) {
                            // The line's unit code must match one of the item's unit codes
                            // exactly, and base-unit sales must be allowed, or the unit must not
                            // be the base unit, or the sales unit must equal the base unit. For
                            // example, with base PCS, sales BOX and the flag false, a PCS line is
                            // dropped and a BOX line is kept. A line is added once per matching
                            // unit.
                            if (line.unitOfMeasureCode.equals(unitOfMeasure.code, ignoreCase = false)
                                && (Utils.appSetting?.baseUnitOfMeasureSalesAllowed!! || (item.objBaseUnitOfMeasure?.code != line.unitOfMeasureCode || item.objSalesunitOfMeasure?.code == item.objBaseUnitOfMeasure?.code)))
                                campaignLineList.add(line)
                        }
                    }
                }
            }
            // Each kept line adds its item again, so two lines for one item give two thumbnails.
            val realmItemList = RealmList<Item>()
            for (lines in campaignLineList) {
                val item = Item.getItemsQuery(realm, false)?.and()?.equalTo("id", lines.itemId)?.findFirst()
                if (item != null) {
                    realmItemList.add(item)
                }
            }
            val maxSize = 5
            val thumbnailAdapter = ItemThumbnailAdapter(realmItemList.take(maxSize))
            itemRecycler.layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            itemRecycler.adapter = thumbnailAdapter
            // Both views are made visible first because a recycled holder may still have them GONE
            // from an earlier bind.
            tvMoreCount.visibility = View.VISIBLE
            more.visibility = View.VISIBLE
            // With 8 items, 5 thumbnails show and the text is "+ 3". With 5 or fewer, both views
            // are hidden.
            if (realmItemList.size > maxSize)
                tvMoreCount.text = "+ ${realmItemList.size - maxSize}"
            else {
                tvMoreCount.visibility = View.GONE
                more.visibility = View.GONE
            }

        }

    }

    override fun getItemCount(): Int {
        return headerList.size
    }

    /**
     * The margins are computed here, before bind, because they depend on the position and on
     * itemCount.
     */
    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        var width: Int
        val cardSpacing: Int
        val rightMargin: Int
        val cardWidth: Int
        val defaultDisplay = activity.windowManager.defaultDisplay
        val displayMetrics = DisplayMetrics()

        when (layoutMode) {
            1 -> {
                defaultDisplay.getMetrics(displayMetrics)
                // In mode 1, the card width is min(414dp, screen width − 32dp). On a 360dp screen
                // that is 328dp.
                width = Utils.convertDpToPixel(414f, activity).toInt()
                cardWidth = width.coerceAtMost(displayMetrics.widthPixels - Utils.convertDpToPixel(32f, activity).toInt())
                // The new params keep the card's current height and use the clamped width.
                val parms = LinearLayout.LayoutParams(cardWidth, holder.cardLayout.layoutParams.height)
                // width is reused as the left margin: 16dp for the first card and 0 for the
                // others.
                width = if (position == 0) Utils.convertDpToPixel(16f, activity).toInt() else 0
                // Both branches give 8dp.
                cardSpacing = if (position == 0)
                    Utils.convertDpToPixel(8f, activity).toInt()
                else
                    Utils.convertDpToPixel(8f, activity).toInt()
                // The right margin is 16dp for the last card, 8dp for the others.
                rightMargin = if (position == itemCount - 1) Utils.convertDpToPixel(16f,activity).toInt() else cardSpacing
                // The top margin is 16dp and the bottom margin is 0. With three cards the
                // left/right margins are 16/8, 0/8 and 0/16.
                parms.setMargins(width, Utils.convertDpToPixel(16f, activity).toInt(),
                    rightMargin, 0)
                holder.cardLayout.layoutParams = parms
            }
            2 -> {
                // Mode 2 keeps the inflated width and height and only sets 16dp margins on the
                // left, top and right.
                val parms = LinearLayout.LayoutParams(holder.cardLayout.layoutParams.width, holder.cardLayout.layoutParams.height)
                parms.setMargins(Utils.convertDpToPixel(16f, activity).toInt(),
                    Utils.convertDpToPixel(16f, activity).toInt(),
                    Utils.convertDpToPixel(16f, activity).toInt(),
                    Utils.convertDpToPixel(0f, activity).toInt())
                holder.cardLayout.layoutParams = parms
            }
        }

        val header = headerList[position]
        holder.bind(header)
        // The listeners are set on every bind so that a recycled holder reports its current
        // header.
        holder.cardLayout.setOnClickListener {
            handleCardClick(header, it)
        }
        // On ACTION_UP of a tap this performs a click, so a tap on the thumbnail list reaches the
        // click listener below. Other events, and the lift that ends a scroll, return false, so
        // the list still handles them.
        holder.itemsRecycler.setOnTouchListener { view, event ->
            performClickOnTouch(view, event)
        }
        holder.itemsRecycler.setOnClickListener { view ->
            handleDetailsClick(header, view)
        }
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_header, parent, false)
        return HeaderViewHolder(view)
    }

    /**
     * The view is ignored, and header.no must be non-null.
     */
    private fun handleCardClick(header: PreOrderCampaignHeader, view: View) {
        onHeaderClickListener(header.no!!)
    }

    private fun performClickOnTouch(
        view: View,
        event: MotionEvent
    ): Boolean {
        // The cast holds because this listener is set only on itemsRecycler.
        return if (event.action == MotionEvent.ACTION_UP && (view as RecyclerView).scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            return view.performClick()
        } else false
    }

    /**
     * This sends the same header number as a card click.
     */
    private fun handleDetailsClick(
        header: PreOrderCampaignHeader,
        view: View
    ) {
        onHeaderClickListener(header.no!!)
    }
}
