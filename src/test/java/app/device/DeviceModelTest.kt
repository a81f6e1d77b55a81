/*
 * Checks how Build's brand and model map to a vendor and a model name.
 */
package app.device

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceModelTest {
    private fun device(brand: String, model: String): Pair<String, String> {
        ShadowBuild.setBrand(brand)
        ShadowBuild.setModel(model)
        return DeviceModel.getVendor() to DeviceModel.deviceModel
    }

    @Test
    fun mapsBrandAndModel() {
        // Case and a model suffix do not matter; a Zebra model that is not listed gives Others,
        // and an unknown brand gives Others for both values.
        assertEquals("Honeywell" to "CT60", device("HONEYWELL", "CT60-L1"))
        assertEquals("Intermec" to "CN51", device("intermec", "cn51a"))
        assertEquals("Zebra" to "Others", device("Zebra", "TC21"))
        assertEquals("Others" to "Others", device("samsung", "TC70"))
    }
}
