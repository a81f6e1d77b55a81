/*
 * View binding for have_you_seen_these: an app bar, a fragment container, an action layout and an
 * animation overlay, resolved by id after parentless inflation.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentContainerView
import androidx.viewbinding.ViewBinding
import com.aldatix.R
import com.aldatix.libraries.ui.components.symbols.EdfActionLayout
import com.aldatix.shared.views.EdafAppBar

/** View binding of layout have_you_seen_these. */
class HaveYouSeenTheseBinding private constructor(private val root: View) : ViewBinding {
    val fragmentContainer: FragmentContainerView = root.findViewById(R.id.fragmentContainer)
    val appBar: EdafAppBar = root.findViewById(R.id.appBar)
    val actionLayout: EdfActionLayout = root.findViewById(R.id.actionLayout)
    val animationLayer: FrameLayout = root.findViewById(R.id.animationLayer)
    /**
     * This field is whichever view carries the id rootView, searched for from root. getRoot
     * returns root itself, which may be a different view.
     */
    val rootView: View = root.findViewById(R.id.rootView)

    override fun getRoot(): View = root

    companion object {
        fun inflate(inflater: LayoutInflater): HaveYouSeenTheseBinding =
            HaveYouSeenTheseBinding(inflater.inflate(R.layout.have_you_seen_these, null, false))
    }
}
