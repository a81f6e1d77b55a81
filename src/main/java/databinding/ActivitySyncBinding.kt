/*
 * View binding for activity_sync. inflate builds the view tree without a parent, and the
 * constructor looks up the animation, touch blocker, loading container, progress text and progress
 * indicator once each by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.airbnb.lottie.LottieAnimationView
import com.aldatix.R
import com.google.android.material.progressindicator.CircularProgressIndicator

/** View binding of layout activity_sync, SyncActivity's screen. */
class ActivitySyncBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Each lookup is assigned to a non-null type, so an id missing from the layout throws while
     * the binding is being built.
     */
    val animationView: LottieAnimationView = rootView.findViewById(R.id.animationView)
    val touchBlocker: View = rootView.findViewById(R.id.touchBlocker)
    val loadingContainer: LinearLayout = rootView.findViewById(R.id.loadingContainer)
    val tvProgress: TextView = rootView.findViewById(R.id.tvProgress)
    val progressView: CircularProgressIndicator = rootView.findViewById(R.id.progressView)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Inflated with no parent, so the root's layout_* attributes have nothing to apply to
         * until the root is attached somewhere.
         */
        fun inflate(inflater: LayoutInflater): ActivitySyncBinding =
            ActivitySyncBinding(inflater.inflate(R.layout.activity_sync, null, false))
    }
}
