/*
 * Wraps an inflated view_app_bar layout, the content of the app's top bar. It exposes the title
 * and back controls, and the more, search and menu icons with a divider. It also exposes a basket
 * area with a badge and an arrow, a recently-purchased area with its label, selected-type text,
 * switch and icon, and a customer name text. All views are found once at construction. The bar's
 * own code decides which of them to show. Only inflate builds an instance, and the view is added
 * to the parent only when asked.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.viewbinding.ViewBinding
import com.aldatix.R

/** View binding of layout view_app_bar, the content of EdafAppBar. */
class ViewAppBarBinding private constructor(private val rootView: View) : ViewBinding {
    val appBarTitleView: AppCompatTextView = rootView.findViewById(R.id.appBarTitleView)
    val appBarLayout: LinearLayout = rootView.findViewById(R.id.appBarLayout)
    val backButton: AppCompatImageView = rootView.findViewById(R.id.backButton)
    /**
     * Back button and its surrounding container; callers can attach the click to the larger
     * container to widen the touch area.
     */
    val backLayout: LinearLayout = rootView.findViewById(R.id.backLayout)
    val moreButton: AppCompatImageView = rootView.findViewById(R.id.moreButton)
    val searchButton: AppCompatImageView = rootView.findViewById(R.id.searchButton)
    val menuButton: AppCompatImageView = rootView.findViewById(R.id.menuButton)
    val layoutDivider: View = rootView.findViewById(R.id.layoutDivider)
    /**
     * Basket group: the container, the badge text for the count and the arrow image.
     */
    val basketLayout: LinearLayout = rootView.findViewById(R.id.basketLayout)
    val basketBadgeView: TextView = rootView.findViewById(R.id.basketBadgeView)
    val imgBasketArrow: ImageView = rootView.findViewById(R.id.imgBasketArrow)
    /**
     * Recently-purchased group: its container, label, the text of the selected type, an on/off
     * switch and an icon.
     */
    val recentlyPurchasedLayout: LinearLayout = rootView.findViewById(R.id.recentlyPurchasedLayout)
    val labelPurchasedBefore: TextView = rootView.findViewById(R.id.labelPurchasedBefore)
    val textViewSelectedRecentlyPurchasedType: TextView =
        rootView.findViewById(R.id.textViewSelectedRecentlyPurchasedType)
    val switchPurchasedBefore: SwitchCompat = rootView.findViewById(R.id.switchPurchasedBefore)
    val iconPurchasedBefore: ImageView = rootView.findViewById(R.id.iconPurchasedBefore)
    val customerNameTextView: TextView = rootView.findViewById(R.id.customerNameTextView)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ViewAppBarBinding {
            // Inflated with attachToRoot false so inflate returns the bar's own root.
            val root = inflater.inflate(R.layout.view_app_bar, parent, false)
            if (attachToParent) parent?.addView(root)
            return ViewAppBarBinding(root)
        }
    }
}
