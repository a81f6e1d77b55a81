/*
 * Wraps an inflated view_section_header. It exposes the title image and text and a "view all"
 * text. The inflate factory adds the view to the parent only when attachToParent is set.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.aldatix.R

/** View binding of layout view_section_header. */
class ViewSectionHeaderBinding private constructor(private val rootView: View) : ViewBinding {
    val imageViewTitle: ImageView = rootView.findViewById(R.id.imageViewTitle)
    val tvTitle: TextView = rootView.findViewById(R.id.tvTitle)
    val tvViewAll: TextView = rootView.findViewById(R.id.tvViewAll)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ViewSectionHeaderBinding {
            // The parent is passed only so the root's layout attributes become layout params;
            // attaching is done separately below.
            val root = inflater.inflate(R.layout.view_section_header, parent, false)
            if (attachToParent) parent?.addView(root)
            return ViewSectionHeaderBinding(root)
        }
    }
}
