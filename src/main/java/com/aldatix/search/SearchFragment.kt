/*
 * Each change in the search box is trimmed, lowercased and run as a Realm query over four search
 * fields. The diacritic fields are matched against a normalized copy of the text. The results
 * replace the rows in RowsFragment's list, and empty input clears the list without a query.
 */
package com.aldatix.search

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import com.aldatix.R
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.presentItemDetailFragmentFromSearchFragment
import com.aldatix.models.Item
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter.Row
import com.aldatix.shared.fragments.RowsFragment
import com.aldatix.shared.utils.Utils
import io.realm.Sort

/**
 * Finds the items whose number or name (in any language, with or without diacritics: the search
 * fields sync fills) holds the typed text; a tap opens the item.
 */
class SearchFragment : RowsFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val input = view.findViewById<EditText>(R.id.searchInput)
        input.visibility = View.VISIBLE
        input.hint = TranslationManager.translate("Search")
        // The text is normalized once here, so search always gets it trimmed and lowercased; for
        // example "  Milk " becomes "milk".
        input.doAfterTextChanged { search(it.toString().trim().lowercase()) }
    }

    private fun search(text: String) {
        if (text.isEmpty()) {
            // Shows an empty list with a null empty-text instead of the no-items message.
            showRows(emptyList(), null) {}
            return
        }
        val plain = Utils.getNormalizedString(text)
        val items = Item.getItemsQuery(realm, false)!!.beginGroup()
            .contains("search", text).or().contains("searchDescriptionDiacritic", plain)
            .or().contains("searchInMultipleLanguageText", text).or().contains("searchInMultipleLanguageDiacriticText", plain)
            .endGroup().sort("sortOrder", Sort.ASCENDING).findAll()
        // Rows keep the order of the results, so the tapped index picks the matching item in
        // items.
        showRows(items.map { Row(it.itemName, it.id) }, TranslationManager.translate("YouDoNotHaveAnyItems")) {
            presentItemDetailFragmentFromSearchFragment(items[it]!!.id!!)
        }
    }
}
