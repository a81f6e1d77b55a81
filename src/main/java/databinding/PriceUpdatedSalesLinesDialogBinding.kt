/*
 * Binds an inflated price_updated_sales_lines_dialog view. It gives the dialog code its title, its
 * close control, the list of sales lines and a no-result view to show when that list is empty.
 */
package databinding

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.aldatix.R
import com.aldatix.libraries.ui.components.symbols.EdfComponentContentNoResult

/** View binding of layout price_updated_sales_lines_dialog. */
class PriceUpdatedSalesLinesDialogBinding private constructor(private val rootView: View) : ViewBinding {
    val closeButton: View = rootView.findViewById(R.id.closeButton)
    val recyclerView: RecyclerView = rootView.findViewById(R.id.recyclerView)
    val title: TextView = rootView.findViewById(R.id.title)
    val noResult: EdfComponentContentNoResult = rootView.findViewById(R.id.noResult)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Wraps a view the caller has already inflated, such as a dialog's content view.
         */
        fun bind(view: View): PriceUpdatedSalesLinesDialogBinding = PriceUpdatedSalesLinesDialogBinding(view)
    }
}
