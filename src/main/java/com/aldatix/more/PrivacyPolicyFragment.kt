/*
 * Shows the translated privacy policy text in a padded TextView that scrolls.
 */
package com.aldatix.more

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldatix.base.BaseFragment
import com.aldatix.managers.TranslationManager

/** The privacy policy: its translated text, under the title the caller passes. */
class PrivacyPolicyFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Converts 16 dp into pixels: at a density of 2.0 the padding is 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        return TextView(requireContext()).apply {
            setPadding(padding, padding, padding, padding)
            // The scrolling movement method lets a long text scroll without an outer scroll view.
            movementMethod = ScrollingMovementMethod()
            text = TranslationManager.translate("PrivacyPolicyText")
        }
    }

    /**
     * Ignores basket updates, as nothing here depends on the basket.
     */
    override fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int) {}
}
