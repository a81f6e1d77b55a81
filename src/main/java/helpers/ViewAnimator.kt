/*
 * Animates a panel's width between 0 and a target width. expand shows the view at width 0 and
 * grows it. collapse shrinks it from its current width and hides it at the end. Both set
 * layoutParams.width on each frame and request a layout, so the parent must honour an explicit
 * width.
 */
package helpers

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View

/** Opens a side panel to a width and closes it again, animating the width. */
object ViewAnimator {
    fun expand(targetWidth: Int, view: View, onEnd: () -> Boolean) {
        // Width is zeroed before the view becomes visible, so it does not flash at its full size
        // on the first frame.
        view.layoutParams.width = 0
        view.visibility = View.VISIBLE
        // The Boolean that onEnd returns is ignored.
        animateWidth(view, 0, targetWidth) { onEnd() }
    }

    fun collapse(view: View) {
        // GONE is set only after the width reaches 0, so the panel stays visible while it shrinks.
        animateWidth(view, view.width, 0) { view.visibility = View.GONE }
    }

    private fun animateWidth(view: View, from: Int, to: Int, onEnd: () -> Unit) {
        ValueAnimator.ofInt(from, to).apply {
            addUpdateListener {
                // Each frame writes the animated width and asks for a new layout, since changing
                // layoutParams alone does not resize the view.
                view.layoutParams.width = it.animatedValue as Int
                view.requestLayout()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = onEnd()
            })
            start()
        }
    }
}
