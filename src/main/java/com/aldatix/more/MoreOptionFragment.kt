/*
 * Builds the More tab as a list of rows, each paired with the action a tap runs, and hands them to
 * showRows. The recently purchased row appears only when there is a user and the app setting's
 * filter days aren't 0. Tapping that row flips the user's flag, sends a broadcast that the filter
 * changed and rebuilds the rows to show the new state.
 */
package com.aldatix.more

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.presentFavoriteItemsScreenFromMoreOptionFragment
import com.aldatix.managers.presentInvoicesScreenFromMoreOptionFragment
import com.aldatix.managers.presentOrdersScreenFromMoreOptionFragment
import com.aldatix.managers.presentPreviouslyPurchasedItemsScreenFromMoreOptionFragment
import com.aldatix.managers.presentPrivacyViewScreenFromMoreOptionFragment
import com.aldatix.managers.presentTodayScreenFromMoreOptionsFragment
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter.Row
import com.aldatix.shared.fragments.RowsFragment
import com.aldatix.shared.utils.Utils

/**
 * The "More" tab: campaigns, orders, invoices, favourite and previously purchased items, the recently
 * purchased filter (switched here, applied by the main screen), the privacy policy, and logout.
 */
class MoreOptionFragment : RowsFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The rows are built only once the view exists, since showRows fills it.
        showOptions()
    }

    private fun showOptions() {
        // Row and action are kept as pairs, so a tap's index finds its action.
        val options = arrayListOf<Pair<Row, () -> Unit>>(
            Row(TranslationManager.translate("Campaigns"), null) to { presentTodayScreenFromMoreOptionsFragment() },
            Row(TranslationManager.translate("Orders"), null) to { presentOrdersScreenFromMoreOptionFragment() },
            Row(TranslationManager.translate("Invoices"), null) to { presentInvoicesScreenFromMoreOptionFragment() },
            Row(TranslationManager.translate("FavoriteItems"), null) to { presentFavoriteItemsScreenFromMoreOptionFragment() },
            Row(TranslationManager.translate("AlreadyPurchased"), null) to { presentPreviouslyPurchasedItemsScreenFromMoreOptionFragment() },
        )
        val user = Utils.getUser()
        // A missing app setting also passes, because null is not equal to 0.
        if (user != null && Utils.getAppSetting()?.daysSinceLastPurchaseFilter != 0) {
            val state = TranslationManager.translate(if (user.recentlyPurchasedFilterIsActive) "On" else "Off")
            options.add(Row(TranslationManager.translate("RecentlyPurchased"), state) to {
                user.recentlyPurchasedFilterIsActive = !user.recentlyPurchasedFilterIsActive
                // setPackage keeps the broadcast inside this app.
                requireContext().sendBroadcast(Intent("RecentlyPurchasedFilterChanged").setPackage(requireContext().packageName))
                // Rebuilt so that the row's On/Off label shows the new state.
                showOptions()
            })
        }
        options.add(Row(TranslationManager.translate("PrivacyPolicy"), null) to { presentPrivacyViewScreenFromMoreOptionFragment() })
        options.add(Row(TranslationManager.translate("Logout"), null) to { mainActivity?.logout() })
        // The tapped index runs the action stored with that row.
        showRows(options.map { it.first }, null) { options[it].second() }
    }
}
