/*
 * Binds fragment_parked_order_detail onto a view that already exists. bind only wraps that view
 * and resolves the action layout, list, swipe-refresh and empty views inside it.
 */
package databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBinding
import com.aldatix.R
import com.aldatix.libraries.ui.components.symbols.EdfActionLayout
import com.aldatix.libraries.ui.components.symbols.EdfComponentContentNoResult

/** View binding of layout fragment_parked_order_detail. */
class FragmentParkedOrderDetailBinding private constructor(private val rootView: View) : ViewBinding {
    val actionLayout: EdfActionLayout = rootView.findViewById(R.id.actionLayout)
    val recyclerView: RecyclerView = rootView.findViewById(R.id.recyclerView)
    val swipeRefreshLayout: SwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout)
    val emptyView: EdfComponentContentNoResult = rootView.findViewById(R.id.emptyView)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Inflates nothing. The given view must contain all four ids, or construction throws.
         */
        fun bind(view: View): FragmentParkedOrderDetailBinding = FragmentParkedOrderDetailBinding(view)
    }
}
