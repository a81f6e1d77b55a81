package com.aldatix.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import databinding.ViewAppBarBinding

/**
 * The app's top bar: back button and title, and on the main screen the customer name, the
 * recently-purchased filter, the scan button (searchButton) and the basket button.
 */
class EdafAppBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val binding = ViewAppBarBinding.inflate(LayoutInflater.from(context), this, true)

    val appBarTitleView = binding.appBarTitleView
    val appBarLayout = binding.appBarLayout
    val backButton = binding.backButton
    val backLayout = binding.backLayout
    val moreButton = binding.moreButton
    val searchButton = binding.searchButton
    val menuButton = binding.menuButton
    val layoutDivider = binding.layoutDivider
    val basketLayout = binding.basketLayout
    val basketBadgeView = binding.basketBadgeView
    val imgBasketArrow = binding.imgBasketArrow
    val recentlyPurchasedLayout = binding.recentlyPurchasedLayout
    val labelPurchasedBefore = binding.labelPurchasedBefore
    val textViewSelectedRecentlyPurchasedType = binding.textViewSelectedRecentlyPurchasedType
    val switchPurchasedBefore = binding.switchPurchasedBefore
    val iconPurchasedBefore = binding.iconPurchasedBefore
    val customerNameTextView = binding.customerNameTextView

    init {
        orientation = VERTICAL
    }

    /** Tablets show the customer and the basket panel button here; phones have a basket tab. */
    fun setupForDevice(isTablet: Boolean) {
        val visibility = if (isTablet) VISIBLE else GONE
        basketLayout.visibility = visibility
        customerNameTextView.visibility = visibility
    }

    /** The bars over the tablet's side frames show only back and title. */
    fun setupAsFrameBar() {
        listOf(basketLayout, customerNameTextView, recentlyPurchasedLayout, searchButton, moreButton, menuButton)
            .forEach { it.visibility = GONE }
    }
}
