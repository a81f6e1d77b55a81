package com.aldatix.libraries.ui.components.chips

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.children
import databinding.EdfChipBinding

/**
 * A chip with a label and an optional icon. Tapping it selects it; selecting a chip deselects the
 * other EdfChips of the same parent, so a row of chips works as a single choice.
 */
class EdfChip @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val binding = EdfChipBinding.inflate(LayoutInflater.from(context), this, true)

    var delegate: Delegate? = null

    init {
        binding.root.setOnClickListener { setChipSelection(true) }
    }

    fun setChipSelection(selected: Boolean) {
        if (selected) {
            (parent as? ViewGroup)?.children?.filterIsInstance<EdfChip>()
                ?.filter { it != this && it.isSelected }?.forEach { it.setChipSelection(false) }
        }
        isSelected = selected
        delegate?.onSelectionChanged(selected)
    }

    interface Delegate {
        fun onSelectionChanged(selected: Boolean)
    }
}
