/*
 * Binds an inflated sales_line_edit view used to change one sales line. It exposes the measure
 * unit text and icon, the sales, list and old prices, the discount and promo markers, and the note
 * and quantity inputs. It also exposes the increase, decrease, delete and update buttons. The
 * caller wires these buttons to the inputs itself.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.aldatix.R
import com.aldatix.libraries.ui.components.inputs.EdfInputWithoutLabel

/** View binding of layout sales_line_edit. */
class SalesLineEditBinding private constructor(private val rootView: View) : ViewBinding {
    val measureText: TextView = rootView.findViewById(R.id.measureText)
    val salesPrice: TextView = rootView.findViewById(R.id.salesPrice)
    val listPrice: TextView = rootView.findViewById(R.id.listPrice)
    val discountText: TextView = rootView.findViewById(R.id.discountText)
    val oldPriceText: TextView = rootView.findViewById(R.id.oldPriceText)
    val promoLabel: View = rootView.findViewById(R.id.promoLabel)
    val unitIcon: ImageView = rootView.findViewById(R.id.unitIcon)
    /**
     * Both inputs use the same EdfInputWithoutLabel component, so any value handling lives in that
     * component and in the caller.
     */
    val noteInput: EdfInputWithoutLabel = rootView.findViewById(R.id.noteInput)
    val quantityInput: EdfInputWithoutLabel = rootView.findViewById(R.id.quantityInput)
    val increaseButton: Button = rootView.findViewById(R.id.increaseButton)
    val decreaseButton: Button = rootView.findViewById(R.id.decreaseButton)
    val deleteButton: Button = rootView.findViewById(R.id.deleteButton)
    val updateButton: Button = rootView.findViewById(R.id.updateButton)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Does not inflate; the view must already hold every id listed above.
         */
        fun bind(view: View): SalesLineEditBinding = SalesLineEditBinding(view)
    }
}
