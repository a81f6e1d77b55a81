package animations

import android.animation.ObjectAnimator
import android.view.View

/** Slides a view sideways between two offsets given in dp. */
object SlideAnimator {
    fun animate(view: View, from: Float, to: Float) {
        val density = view.resources.displayMetrics.density
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, from * density, to * density).start()
    }
}
