package app.ui.helpers

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.log
import kotlin.math.max
import kotlin.math.pow

/**
 * Dampened smooth scroll.
 *
 * Targets within 20 items of the first completely visible item are scrolled to directly.
 * For farther targets the list first jumps close to the target, so the animated distance
 * grows only logarithmically: 20 → 20, 1000 → 38.
 */
private const val SCROLL_SPEED_FACTOR =20f

fun RecyclerView.smoothScrollTo(
    smoothScroller: RecyclerView.SmoothScroller,
    position: Int,
    delay: Long = 0,
    callback: (() -> Unit)? = null
) {
    // The target must be set before startSmoothScroll is called.
    smoothScroller.targetPosition = position
    // Any layout manager other than LinearLayoutManager throws here.
    val layoutManager = this.layoutManager as LinearLayoutManager
    val firstComplete = layoutManager.findFirstCompletelyVisibleItemPosition()
    val delta = Math.abs(position - firstComplete).toFloat()

    // A delta of exactly 20 still scrolls directly.
    if (delta > SCROLL_SPEED_FACTOR) {
        // Map delta through a logarithmic curve.
        // A delta equal to the factor is unchanged; larger deltas are dampened.
        val base = (1000f / SCROLL_SPEED_FACTOR).pow(1f / (38f - SCROLL_SPEED_FACTOR))
        val excess = log(SCROLL_SPEED_FACTOR, base) - SCROLL_SPEED_FACTOR
        // Example: for delta 100 this gives 27, and for delta 500 it gives 34.
        val dampEff = (log(delta, base) - excess).toInt()
        // The jump lands on the side the list is coming from, so the animation keeps its
        // direction. Example: with target 500 and first 0, it jumps to 466.
        val dampPos = position + dampEff * if (position < firstComplete) 1 else -1
        layoutManager.scrollToPositionWithOffset(dampPos, 0)
        scrollAndNotify(layoutManager, smoothScroller, callback, this, delay)
    } else {
        // Target is within the factor: scroll there directly.
        scrollAndNotify(layoutManager, smoothScroller, callback, this, delay)
    }
}

private fun scrollAndNotify(
    layoutManager: LinearLayoutManager,
    smoothScroller: RecyclerView.SmoothScroller,
    callback: (() -> Unit)?,
    recyclerView: RecyclerView,
    delay: Long
) {
    layoutManager.startSmoothScroll(smoothScroller)
    if (callback != null) {
        // The callback fires after the delay from the next frame, not when the scroll ends. A
        // negative delay counts as 0.
        recyclerView.post { recyclerView.postCallback(delay, callback) }
    }
}

private fun RecyclerView.postCallback(delay: Long, callback: () -> Unit) {
    postDelayed({ callback() }, max(0L, delay))
}
