package banner

import android.view.View
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.AppBarLayout

/** View binding of the collapsing brand banner (id special_banner of items_fragment). */
class SpecialBannerBinding private constructor(private val rootView: AppBarLayout) : ViewBinding {
    override fun getRoot(): AppBarLayout = rootView

    companion object {
        fun bind(view: View): SpecialBannerBinding = SpecialBannerBinding(view as AppBarLayout)
    }
}
