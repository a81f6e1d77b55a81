package numbers

import kotlin.math.roundToInt

/** Number helpers for display. */
object NumberUtils {
    /** A percentage such as 12.5 as the whole number shown with a percent sign (13). */
    fun percentValue(value: Double): Int = value.roundToInt()
}
