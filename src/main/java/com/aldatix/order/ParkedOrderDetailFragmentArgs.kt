/*
 * Rebuilds the fragment's arguments from a navigation Bundle; fromBundle fails at once when the
 * parcelable is absent.
 */
package com.aldatix.order

import android.os.Bundle
import androidx.navigation.NavArgs
import com.aldatix.models.Direction

/**
 * Navigation arguments of ParkedOrderDetailFragment: the parked order's [Direction] (salesHeaderId,
 * title) under "params".
 */
class ParkedOrderDetailFragmentArgs(val params: Direction) : NavArgs {
    companion object {
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle): ParkedOrderDetailFragmentArgs {
            // The class loader is set before the read so the Bundle can unparcel the custom
            // Direction type.
            bundle.classLoader = Direction::class.java.classLoader
            // A missing or null "params" entry throws IllegalArgumentException instead of yielding
            // args with no order.
            val params = bundle.getParcelable<Direction>("params")
                ?: throw IllegalArgumentException("Required argument \"params\" is missing")
            return ParkedOrderDetailFragmentArgs(params)
        }
    }
}
