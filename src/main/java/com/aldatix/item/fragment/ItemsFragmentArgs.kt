/*
 * Builds ItemsFragment's arguments from a Bundle by reading the parcelable Direction under
 * "params". It picks the getter that suits the running API level and throws when the value is
 * absent.
 */
package com.aldatix.item.fragment

import android.os.Build
import android.os.Bundle
import androidx.navigation.NavArgs
import com.aldatix.models.Direction

/** Navigation arguments of ItemsFragment: the Direction under "params". */
class ItemsFragmentArgs(val params: Direction) : NavArgs {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ItemsFragmentArgs {
            // The class loader is set so that Direction can be unparcelled.
            bundle.classLoader = ItemsFragmentArgs::class.java.classLoader
            // The typed getParcelable exists only from API 33 on.
            val params = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                bundle.getParcelable<Direction>("params")
            } else {
                bundle.getParcelable("params", Direction::class.java)
            }
            return ItemsFragmentArgs(params ?: throw IllegalArgumentException("Argument \"params\" is missing"))
        }
    }
}
