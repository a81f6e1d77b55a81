/*
 * Binds an already inflated orders_list view. Callers get the list, the result-less placeholder
 * and the swipe-to-refresh container that wraps the list, for toggling between the list and the
 * empty state.
 */
package databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBinding
import com.aldatix.R
import com.aldatix.libraries.ui.components.symbols.EdfComponentContentNoResult

/** View binding of layout orders_list: the empty view, the list and its pull-to-refresh container. */
class OrdersListBinding private constructor(private val rootView: View) : ViewBinding {
    val emptyView: EdfComponentContentNoResult = rootView.findViewById(R.id.emptyView)
    val recyclerView: RecyclerView = rootView.findViewById(R.id.recyclerView)
    val swipeRefreshLayout: SwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * No inflation happens; the view passed in must contain all three ids.
         */
        fun bind(view: View): OrdersListBinding = OrdersListBinding(view)
    }
}
