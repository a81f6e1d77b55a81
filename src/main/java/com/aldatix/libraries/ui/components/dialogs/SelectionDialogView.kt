package com.aldatix.libraries.ui.components.dialogs

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.aldatix.R
import ui.SortType

/**
 * Dialog content listing SortType rows: as a radio list confirmed with OK (setItems), or as rows
 * that are chosen with one tap (setItemsForSingleLine). An optional search field sits above the list.
 */
class SelectionDialogView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.selection_dialog_view, this, true)
    }

    val btnOk: View = findViewById(R.id.btnOk)
    val btnCancel: View = findViewById(R.id.btnCancel)
    val btnClearText: View = findViewById(R.id.btnClearText)
    val edtSearch: EditText = findViewById(R.id.edtSearch)
    private val tvTitle: TextView = findViewById(R.id.selectionTitle)
    private val rows: LinearLayout = findViewById(R.id.selectionRows)

    var selectedItem: SortType? = null

    /**
     * Radio list; a tap on a row makes it the selectedItem. filtering marks a refill of the same
     * dialog while searching, which keeps the current selection.
     */
    fun setItems(
        filtering: Boolean = false,
        tableListItems: List<SortType>,
        title: String,
        selectedTableSortOption: SortType?,
        isOkButtonVisible: Boolean,
        isCancelButtonVisible: Boolean,
        showSearchTextField: Boolean?
    ) {
        if (!filtering) selectedItem = selectedTableSortOption
        prepare(title, isOkButtonVisible, isCancelButtonVisible, showSearchTextField == true)
        tableListItems.forEach { item ->
            addRow(item, radio = true, arrow = false) {
                selectedItem = item
                for (i in 0 until rows.childCount) {
                    rows.getChildAt(i).findViewById<RadioButton>(R.id.rowRadio).isChecked = rows.getChildAt(i) == it
                }
                // Without an OK button a tap is the choice.
                if (btnOk.visibility == GONE) btnOk.callOnClick()
            }
        }
    }

    fun setItemsForSingleLine(
        tableListItems: List<SortType>,
        title: String,
        selectedTableSortOption: SortType?,
        isCancelButtonVisible: Boolean,
        isOkButtonVisible: Boolean,
        listener: (SortType?) -> Unit,
        hideSelectionArrow: Boolean
    ) {
        selectedItem = selectedTableSortOption
        prepare(title, isOkButtonVisible, isCancelButtonVisible, false)
        tableListItems.forEach { item ->
            addRow(item, radio = false, arrow = !hideSelectionArrow) {
                selectedItem = item
                listener(item)
            }
        }
    }

    private fun prepare(title: String, okVisible: Boolean, cancelVisible: Boolean, searchVisible: Boolean) {
        tvTitle.text = title
        btnOk.visibility = if (okVisible) VISIBLE else GONE
        btnCancel.visibility = if (cancelVisible) VISIBLE else GONE
        findViewById<View>(R.id.searchLayout).visibility = if (searchVisible) VISIBLE else GONE
        rows.removeAllViews()
    }

    private fun addRow(item: SortType, radio: Boolean, arrow: Boolean, onClick: (View) -> Unit) {
        val row = LayoutInflater.from(context).inflate(R.layout.selection_row, rows, false)
        // Rows are matched by what they stand for, as callers pass the current choice as a new object.
        val selected = selectedItem?.let { it.selectionCode == item.selectionCode } == true
        row.findViewById<RadioButton>(R.id.rowRadio).apply {
            visibility = if (radio) VISIBLE else GONE
            isChecked = selected
        }
        row.findViewById<TextView>(R.id.rowName).apply {
            text = item.selectionName
            item.contentColor?.let { setTextColor(it) }
            if (!radio && selected) setTypeface(typeface, Typeface.BOLD)
        }
        row.findViewById<ImageView>(R.id.rowArrow).visibility = if (arrow) VISIBLE else GONE
        row.setOnClickListener(onClick)
        rows.addView(row)
    }
}
