package ui

import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs

/**
 * Reports an app bar's collapse as a [State] and a percentage (0 open, 100 closed): IDLE1 while
 * less than half collapsed, IDLE2 from half on.
 */
abstract class AppBarStateListener : AppBarLayout.OnOffsetChangedListener {

    enum class State { EXPANDED, COLLAPSED, IDLE1, IDLE2 }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        val range = appBarLayout?.totalScrollRange ?: 0
        val percentage = if (range == 0) 0 else abs(verticalOffset) * 100 / range
        val state = when {
            percentage == 0 -> State.EXPANDED
            percentage >= 100 -> State.COLLAPSED
            percentage < 50 -> State.IDLE1
            else -> State.IDLE2
        }
        onStateChanged(appBarLayout, state, percentage)
    }

    abstract fun onStateChanged(appBarLayout: AppBarLayout?, state: State?, percentage: Int)
}
