package ui

import android.app.Activity
import android.content.Context
import androidx.core.content.ContextCompat

/** Colours the status bar with a colour resource. */
fun Activity.setStatusBarColor(context: Context, colorRes: Int) {
    window.statusBarColor = ContextCompat.getColor(context, colorRes)
}
