package app.theme

import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat

/** Reads colours from the current theme. */
object ThemeColors {
    /** The colour a theme attribute points at, whether a colour resource or a literal colour. */
    fun resolve(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }
}
