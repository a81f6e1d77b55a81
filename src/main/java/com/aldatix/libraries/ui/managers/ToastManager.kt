/*
 * Shows messages for one activity. show passes non-empty text to a system Toast, while showToast
 * builds an undimmed, full-width Dialog at the top of the screen with a message and one button.
 * The dialog field holds the notice now on screen, and showToast closes any earlier one first.
 */
package com.aldatix.libraries.ui.managers

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.aldatix.R

/**
 * In-app toasts of an activity: a plain message (show) or a top-of-screen notice with one button
 * (showToast) that reports its button and its closing to a ToastListener.
 */
class ToastManager(private val activity: Activity) {

    private var dialog: Dialog? = null

    fun show(message: String?) {
        if (message.isNullOrEmpty()) return
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    /**
     * The button calls listener.onAction and closes the notice; any closing calls listener.onDismiss.
     */
    fun showToast(
        message: String, buttonTitle: String, isCancelable: Boolean,
        isTouchOutsideCancelable: Boolean, listener: ToastListener
    ) {
        // Once the activity is finishing, nothing is shown and the listener is never called.
        if (activity.isFinishing) return
        dismiss()
        val view = LayoutInflater.from(activity).inflate(R.layout.toast_view, null, false)
        view.findViewById<TextView>(R.id.toast_message).text = message
        val button = view.findViewById<TextView>(R.id.toast_button)
        button.text = buttonTitle

        val toast = Dialog(activity, R.style.LightThemeSelector)
        toast.setContentView(view)
        toast.setCancelable(isCancelable)
        toast.setCanceledOnTouchOutside(isTouchOutsideCancelable)
        toast.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.TOP)
            setDimAmount(0f)
        }
        toast.setOnDismissListener {
            // An earlier notice's listener may run after a newer notice has been stored. This
            // comparison stops it from clearing the newer one from the field.
            if (dialog == toast) dialog = null
            listener.onDismiss()
        }
        button.setOnClickListener {
            // onAction runs before the dismiss, so a button tap reports onAction and then
            // onDismiss.
            listener.onAction()
            toast.dismiss()
        }
        dialog = toast
        toast.show()
    }

    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }

    interface ToastListener {
        fun onAction()
        fun onDismiss()
    }
}
