/*
 * Both layout managers hand their smooth scrolls to the same scroller from fastScroller, so a list
 * and a grid scroll alike. The target row ends aligned with the top, and each pixel takes a
 * quarter of the default time.
 */
package com.aldatix.shared.extensions

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/** Smooth scrolls that snap the target row to the top, four times faster than the default. */
private fun fastScroller(context: Context, position: Int) = object : LinearSmoothScroller(context) {
    // SNAP_TO_START aligns the target's top edge with the list's top, whichever way the scroll
    // runs.
    override fun getVerticalSnapPreference(): Int = SNAP_TO_START

    // This is time per pixel, so dividing by 4 makes the scroll four times faster; for example,
    // 0.4 ms per pixel becomes 0.1.
    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
        super.calculateSpeedPerPixel(displayMetrics) / 4
}.apply { targetPosition = position }

class FastSmoothScrollLayoutManager(context: Context?) : LinearLayoutManager(context) {
    /**
     * The state is not used; only the target position is handed to the scroller.
     */
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        startSmoothScroll(fastScroller(recyclerView.context, position))
    }
}

class FastSmoothScrollGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount) {
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        startSmoothScroll(fastScroller(recyclerView.context, position))
    }
}
