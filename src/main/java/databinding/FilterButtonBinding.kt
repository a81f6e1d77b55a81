package databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.aldatix.R

/** View binding of layout filter_button: the item count and the sort/filter button of a list. */
class FilterButtonBinding private constructor(private val rootView: View) : ViewBinding {
    val btnFilter: Button = rootView.findViewById(R.id.btnFilter)
    val btnClearFilters: ImageView = rootView.findViewById(R.id.btnClearFilters)
    val tvItemCount: TextView = rootView.findViewById(R.id.tvItemCount)

    override fun getRoot(): View = rootView

    companion object {
        fun bind(view: View): FilterButtonBinding = FilterButtonBinding(view)
    }
}
