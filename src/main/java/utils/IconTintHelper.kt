package utils

import android.content.Context
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import extensions.tint

/** Small view helpers shared by the screens and dialogs. */
object IconTintHelper {
    fun dpToPx(dp: Float, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    /** Endless turn about the view's centre, one turn per durationMs (the progress images). */
    fun createAnimation(durationMs: Int): Animation =
        RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = durationMs.toLong()
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }

    fun setTint(view: ImageView, color: Int) = view.tint(color)

    /** Dark status bar icons, for screens drawn on a light background. */
    @Suppress("DEPRECATION")
    fun applyWindowStyle(window: Window) {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    /** The text underlined, as a tappable link. */
    fun formatText(text: String): CharSequence =
        SpannableString(text).apply { setSpan(UnderlineSpan(), 0, text.length, 0) }
}
