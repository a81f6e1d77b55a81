/*
 * Shows stacked message strips inside a full-size vertical container that is added once to the
 * activity's content view and found again by a fixed id, so every Snackbar created on the same
 * activity shares it. display inflates a strip, colours it by SnackType, inserts it at the top of
 * the container, and removes it when its timeout fires or its action is tapped. The context must
 * be an Activity, since the constructor casts it and throws ClassCastException otherwise.
 */
package app.ui

import com.aldatix.R.attr as AttrRes
import com.aldatix.R.color as ColorRes
import com.aldatix.R.id as Ids
import com.aldatix.R.layout as Layouts
import app.theme.ThemeColors

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

class Snackbar(private val context: Context) {
    enum class SnackType(private val code: Int) {
        Default(0),
        Warning(1),
        Success(2),
        Danger(3)
    }

    /**
     * Lifetime in milliseconds used only by show; display takes its own value.
     */
    private var duration: Long = 3000

    private val activity = context as Activity
    private var containerId: Int = 199191
    /**
     * Property initializers run before the init block, so this lookup finds a container an earlier
     * instance added to the same activity and skips creating a second one.
     */
    private var container: LinearLayout? = activity.findViewById<LinearLayout?>(containerId)

    init {
        // Create the shared snack container on top of the activity content if it does not exist yet
        if (container == null) {
            // The container is added as the last child of the content frame with MATCH_PARENT in
            // both directions, so it spans the content area; its LayoutTransition animates strips
            // as they are added and removed.
            val view = activity.findViewById<View?>(android.R.id.content) as ViewGroup
            container = LinearLayout(context)
            container!!.setId(containerId)
            // getId returns the id just set, so containerId keeps the same value for later
            // lookups.
            containerId = container!!.getId()
            container!!.layoutTransition = LayoutTransition()
            container!!.orientation = LinearLayout.VERTICAL
            container!!.bringToFront()
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            container!!.layoutParams = params
            view.addView(container)
        }
    }

    /**
     * Uses the Default type with the 3000 ms lifetime.
     */
    fun show(message: String, actionText: String?) {
        display(message, actionText, duration)
    }

    /**
     * A duration of zero or less posts no timeout, so the strip stays until its action is tapped;
     * with actionText also null it has no removal path here.
     */
    fun display(
        message: String,
        actionText: String?,
        duration: Long,
        snackType: SnackType = SnackType.Default
    ) {
        // Passing the container as parent with attach false gives the strip LinearLayout params
        // from the layout file, and it is added only at the end of this method.
        val snack: View = LayoutInflater.from(context).inflate(Layouts.snackbar, container, false)
        snack.findViewById<Button>(Ids.snackAction).visibility =
            if (actionText == null) View.GONE else View.VISIBLE
        if (actionText != null) {
            snack.findViewById<Button>(Ids.snackAction).text = actionText
            snack.findViewById<Button>(Ids.snackAction).setOnClickListener { v: View? ->
                onActionClick(
                    snack
                )
            }
        }
        // Default takes its action colour from a theme attribute, while the other three types
        // reuse their message text colour for the action.
        when (snackType) {
            SnackType.Default -> {
                snack.findViewById<LinearLayout>(Ids.snackLayout)
                    .backgroundTintList = ContextCompat.getColorStateList(
                    context,
                    ColorRes.defaultBackground
                )
                snack.findViewById<AppCompatTextView>(Ids.snackMessage).setTextColor(
                    ContextCompat.getColorStateList(context, ColorRes.defaultText)
                )
                snack.findViewById<Button>(Ids.snackAction).setTextColor(
                    ThemeColors.resolve(context, AttrRes.actionColor)
                )
            }

            SnackType.Warning -> {
                snack.findViewById<LinearLayout>(Ids.snackLayout)
                    .backgroundTintList = ContextCompat.getColorStateList(
                    context,
                    ColorRes.warningBackground
                )
                snack.findViewById<AppCompatTextView>(Ids.snackMessage).setTextColor(
                    ContextCompat.getColorStateList(context, ColorRes.warningText)
                )
                snack.findViewById<Button>(Ids.snackAction).setTextColor(
                    ContextCompat.getColorStateList(context, ColorRes.warningText)
                )
            }

            SnackType.Success -> {
                snack.findViewById<LinearLayout>(Ids.snackLayout)
                    .backgroundTintList = ContextCompat.getColorStateList(
                    context,
                    ColorRes.successBackground
                )
                snack.findViewById<AppCompatTextView>(Ids.snackMessage).setTextColor(
                    ContextCompat.getColorStateList(context, ColorRes.successText)
                )
                snack.findViewById<Button>(Ids.snackAction).setTextColor(
                    ContextCompat.getColorStateList(context, ColorRes.successText)
                )
            }

            SnackType.Danger -> {
                snack.findViewById<LinearLayout>(Ids.snackLayout)
                    .backgroundTintList = ContextCompat.getColorStateList(
                    context,
                    ColorRes.dangerBackground
                )
                snack.findViewById<AppCompatTextView>(Ids.snackMessage).setTextColor(
                    ContextCompat.getColorStateList(context, ColorRes.dangerText)
                )
                snack.findViewById<Button>(Ids.snackAction)
                    .setTextColor(ContextCompat.getColorStateList(context, ColorRes.dangerText))
            }
        }

        snack.findViewById<AppCompatTextView>(Ids.snackMessage).text = message
        // If the action was tapped first, the timeout later calls removeView on a view no longer
        // in the container, which leaves the container unchanged.
        if (duration > 0) snack.postDelayed({ onDismissTimeout(snack) }, duration)
        // Index 0 places the newest strip at the top, pushing older ones down.
        container?.addView(snack, 0)
    }

    private fun onActionClick(rootView: View) {
        container?.removeView(rootView)
    }

    private fun onDismissTimeout(rootView: View) {
        container?.removeView(rootView)
    }
}
