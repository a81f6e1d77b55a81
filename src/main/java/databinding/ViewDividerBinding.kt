/*
 * Wraps an included view_divider view that has no child views to expose, so the binding only hands
 * back its root.
 */
package databinding

import android.view.View
import androidx.viewbinding.ViewBinding

/** View binding of layout view_divider. */
class ViewDividerBinding private constructor(private val rootView: View) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        /**
         * Used by parent bindings to wrap the divider's included root.
         */
        fun bind(view: View): ViewDividerBinding = ViewDividerBinding(view)
    }
}
