/*
 * Reads the navigation arguments of the campaign lines screen from a Bundle. The one required
 * argument is a parcelable Direction stored under "params". A bundle without it is rejected with
 * an exception.
 */
package navargs

import android.os.Bundle
import androidx.navigation.NavArgs
import com.aldatix.models.Direction

/**
 * Navigation arguments of PreOrderCampaignLinesFragment: the campaign's [Direction] (headerNo) under
 * "params".
 */
class CampaignLinesFragmentArgs(val params: Direction) : NavArgs {
    companion object {
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle): CampaignLinesFragmentArgs {
            // Direction's class loader is set so the bundle can unmarshal the parcelable.
            bundle.classLoader = Direction::class.java.classLoader
            // A missing or null "params" throws IllegalArgumentException.
            val params = bundle.getParcelable<Direction>("params")
                ?: throw IllegalArgumentException("Required argument \"params\" is missing")
            return CampaignLinesFragmentArgs(params)
        }
    }
}
