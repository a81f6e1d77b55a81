package com.aldatix.libraries.ui.managers

import android.app.Activity
import android.graphics.Rect
import android.view.View

/**
 * Tells a listener when the soft keyboard opens or closes in an activity, judged from how much of
 * the content view the visible window frame leaves uncovered.
 */
object KeyboardVisibilityEvent {
    private const val KEYBOARD_MIN_RATIO = 0.15

    fun setEventListener(activity: Activity, listener: KeyboardVisibilityListener) {
        val root = activity.findViewById<View>(android.R.id.content).rootView
        var wasOpen = false
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val visible = Rect()
            root.getWindowVisibleDisplayFrame(visible)
            val isOpen = root.height - visible.bottom > root.height * KEYBOARD_MIN_RATIO
            if (isOpen != wasOpen) {
                wasOpen = isOpen
                listener.onKeyboardVisibilityChanged(isOpen)
            }
        }
    }
}

interface KeyboardVisibilityListener {
    fun onKeyboardVisibilityChanged(isOpen: Boolean)
}
