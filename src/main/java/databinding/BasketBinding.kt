/*
 * View binding for the basket layout, built by parentless inflation with each view resolved by id
 * once in the constructor. The fields cover the delivery choice (the radio group, its four buttons
 * and three option layouts), the address, date and note inputs, the priority, park and send
 * buttons, and the amount, VAT and gross totals.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.aldatix.R
import com.aldatix.libraries.ui.components.inputs.EdfInputWithoutLabel
import com.aldatix.libraries.ui.components.inputs.EdfSelectionField
import com.aldatix.libraries.ui.components.listItems.EdfSingleLineLayout

/** View binding of layout basket, the checkout screen. */
class BasketBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Every lookup runs in the constructor. An id absent from the layout makes the non-null
     * assignment throw, so layout edits must keep all of these ids.
     */
    val addressInput: EdfSelectionField = rootView.findViewById(R.id.addressInput)
    val shippingDateInput: EdfSelectionField = rootView.findViewById(R.id.shippingDateInput)
    val pickUpDateInput: EdfSelectionField = rootView.findViewById(R.id.pickUpDateInput)
    val hallPickupDateInput: EdfSelectionField = rootView.findViewById(R.id.hallPickupDateInput)
    val noteInput: EdfInputWithoutLabel = rootView.findViewById(R.id.noteInput)
    val btnPriority: EdfSingleLineLayout = rootView.findViewById(R.id.btnPriority)
    val btnPark: Button = rootView.findViewById(R.id.btnPark)
    val btnSendOrder: Button = rootView.findViewById(R.id.btnSendOrder)
    val priorityContainer: View = rootView.findViewById(R.id.priorityContainer)
    val discountView: View = rootView.findViewById(R.id.discountView)
    /**
     * There are four radio buttons but only three option layouts, so radioShowroom has no layout
     * field of its own here.
     */
    val radioGroup: RadioGroup = rootView.findViewById(R.id.radioGroup)
    val radioTransport: RadioButton = rootView.findViewById(R.id.radioTransport)
    val radioShowroom: RadioButton = rootView.findViewById(R.id.radioShowroom)
    val radioSelfPickup: RadioButton = rootView.findViewById(R.id.radioSelfPickup)
    val radioSelfPickupHall: RadioButton = rootView.findViewById(R.id.radioSelfPickupHall)
    val layoutTransport: View = rootView.findViewById(R.id.layoutTransport)
    val layoutSelfPickup: View = rootView.findViewById(R.id.layoutSelfPickup)
    val layoutSelfPickupHall: View = rootView.findViewById(R.id.layoutSelfPickupHall)
    val amountText: TextView = rootView.findViewById(R.id.amountText)
    val vatText: TextView = rootView.findViewById(R.id.vatText)
    val grossText: TextView = rootView.findViewById(R.id.grossText)
    val containerLayout: ViewGroup = rootView.findViewById(R.id.containerLayout)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Inflated without a parent, and this call attaches the root nowhere.
         */
        fun inflate(inflater: LayoutInflater): BasketBinding =
            BasketBinding(inflater.inflate(R.layout.basket, null, false))
    }
}
