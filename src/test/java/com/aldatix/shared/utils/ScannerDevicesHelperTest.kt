/*
 * An empty anonymous subclass provides a helper instance. The test passes if the inner receiver's
 * onReceive returns without throwing for a BARCODE_DATA intent with no extras.
 */
package com.aldatix.shared.utils

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScannerDevicesHelperTest {
    @Test
    fun honeywellReceiverTakesADeliveredBroadcast() {
        val helper = object : ScannerDevicesHelper() {}
        helper.HoneywellBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), Intent("BARCODE_DATA"))
    }
}
