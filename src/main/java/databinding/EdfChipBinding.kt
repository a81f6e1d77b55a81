/*
 * View binding for edf_chip that gives the chip's label and icon. inflate takes the parent's
 * layout params and adds the root to the parent only when asked.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.aldatix.R

/** View binding of layout edf_chip. */
class EdfChipBinding private constructor(private val rootView: View) : ViewBinding {
    val chipLabel: TextView = rootView.findViewById(R.id.chipLabel)
    val chipIcon: ImageView = rootView.findViewById(R.id.chipIcon)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): EdfChipBinding {
            val root = inflater.inflate(R.layout.edf_chip, parent, false)
            // Skipped without error when parent is null, even if attachToParent is true.
            if (attachToParent) parent?.addView(root)
            return EdfChipBinding(root)
        }
    }
}
