/*
 * View binding for fragment_basket: the price-change notice with its two texts, the empty view,
 * the action layout and the basket list, all looked up by id once in the constructor.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.aldatix.R
import com.aldatix.libraries.ui.components.symbols.EdfActionLayout
import com.aldatix.libraries.ui.components.symbols.EdfComponentContentNoResult

/** View binding of layout fragment_basket. */
class FragmentBasketBinding private constructor(private val rootView: View) : ViewBinding {
    val priceChangedLayout: View = rootView.findViewById(R.id.priceChangedLayout)
    val priceChangedText: TextView = rootView.findViewById(R.id.priceChangedText)
    val priceChangedWarning: TextView = rootView.findViewById(R.id.priceChangedWarning)
    val emptyView: EdfComponentContentNoResult = rootView.findViewById(R.id.emptyView)
    val actionLayout: EdfActionLayout = rootView.findViewById(R.id.actionLayout)
    val recyclerView: RecyclerView = rootView.findViewById(R.id.recyclerView)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentBasketBinding {
            // Inflating against the parent with attach set to false gives the root layout params
            // matching the parent. The addView below then attaches it only on request, and a null
            // parent leaves it detached.
            val root = inflater.inflate(R.layout.fragment_basket, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentBasketBinding(root)
        }
    }
}
