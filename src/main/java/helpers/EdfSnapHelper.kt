/*
 * Snaps a RecyclerView to the card nearest its start rather than its centre. findSnapView picks
 * the card, and calculateDistanceToFinalSnap tells how far to scroll so that card's left edge sits
 * 4dp right of the list's left padding. Vertically it aligns the top with the top padding. At the
 * end of the list no card is chosen, so the last card stays fully visible.
 */
package helpers

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/** Snaps a horizontal list so that the card nearest its start lines up with the start. */
class EdfSnapHelper(context: Context) : LinearSnapHelper() {

    /**
     * Pixels per dp, used to turn the 4dp offset into pixels.
     */
    private val density = context.resources.displayMetrics.density

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val out = IntArray(2)
        if (layoutManager.canScrollHorizontally()) {
            // Example: density 2.75 gives 11px; a card at left 100 with padding 16 yields 100 - 16
            // - 11 = 73px to scroll.
            out[0] = layoutManager.getDecoratedLeft(targetView) - layoutManager.paddingLeft - (4 * density).toInt()
        } else {
            out[1] = layoutManager.getDecoratedTop(targetView) - layoutManager.paddingTop
        }
        return out
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val manager = layoutManager as? LinearLayoutManager ?: return super.findSnapView(layoutManager)
        // When the last item is fully visible, returning null stops snapping, so the list is not
        // pulled back from its end.
        if (manager.findLastCompletelyVisibleItemPosition() == manager.itemCount - 1) return null
        val first = manager.findFirstVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION } ?: return null
        val view = manager.findViewByPosition(first) ?: return null
        // If at least half of the first visible card remains on screen it is kept, otherwise the
        // next card is used. Example: width 300 with right edge 120 gives 120 < 150, so item first
        // + 1 is chosen.
        return if (manager.getDecoratedRight(view) >= view.width / 2) view
        else manager.findViewByPosition(first + 1)
    }
}
