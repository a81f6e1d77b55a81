/*
 * A bottom tab bar that raises the tab limit to seven and supplies its own menu view. Once that
 * menu view holds more than five children, it gives every visible tab an equal share of the bar's
 * width at the Material bottom-navigation height.
 */
package com.aldatix.shared.views.components

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarMenuView

/** The main screen's bottom tab bar; the tablet's holds seven tabs (the basket one hidden). */
class EdfBottomNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.bottomNavigationStyle
) : BottomNavigationView(context, attrs, defStyleAttr) {

    /**
     * BottomNavigationView rejects a menu with more items than this returns, so a seven-tab menu
     * would fail to inflate with the stock limit.
     */
    override fun getMaxItemCount() = 7

    /** The stock menu view measures five tabs at most; more share the width equally. */
    override fun createNavigationBarMenuView(context: Context): NavigationBarMenuView = object : BottomNavigationMenuView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            if (childCount <= 5) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // Five or fewer children keep the stock measuring, and hidden tabs are counted in that
            // check. Past it, GONE tabs are left out. With seven children, one of them hidden, and
            // a 1000 px bar, six tabs get 166 px each, and the 4 px remainder stays unused.
            val tabs = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = resources.getDimensionPixelSize(com.google.android.material.R.dimen.design_bottom_navigation_height)
            tabs.forEach { it.measure(MeasureSpec.makeMeasureSpec(width / tabs.size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)) }
            setMeasuredDimension(width, height)
        }
    }
}
