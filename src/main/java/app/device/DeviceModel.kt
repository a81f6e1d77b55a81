/*
 * Classifies the running device by comparing the lowercase build brand and model against a short
 * list of known vendors and model codes, falling back to "Others" when nothing matches. The model
 * property calls getVendor, so a model label is reported only when the brand also matched a vendor
 * that owns that code.
 */
package app.device

import android.os.Build

object DeviceModel {
    @JvmStatic
    fun getVendor(): String {
        // Each label is lowercased before comparing, so the match ignores case on both sides; any
        // brand outside the five listed gives "Others".
        return when (Build.BRAND.lowercase()) {
            "Honeywell".lowercase() -> "Honeywell"
            "CipherLab".lowercase() -> "CipherLab"
            "Intermec".lowercase() -> "Intermec"
            "Zebra".lowercase() -> "Zebra"
            "Newland".lowercase() -> "Newland"
            else -> "Others"
        }
    }

    @JvmStatic
    val deviceModel: String
        get() {
            val model = Build.MODEL.lowercase()
            // CN51 is accepted under either the Intermec or the Honeywell brand, while each later
            // check accepts one vendor only; the test is a substring match, so a model name like
            // "cn51-x" also yields "CN51".
            if (getVendor() == "Intermec" || getVendor() == "Honeywell") {
                if (model.contains("CN51".lowercase())) {
                    return "CN51"
                }
            }
            if (getVendor() == "Honeywell") {
                if (model.contains("CT60".lowercase())) {
                    return "CT60"
                }
            }
            if (getVendor() == "CipherLab") {
                if (model.contains("RK25".lowercase())) {
                    return "RK25"
                }
            }
            if (getVendor() == "Zebra") {
                if (model.contains("TC70".lowercase())) {
                    return "TC70"
                }
            }
            if (getVendor() == "Newland") {
                if (model.contains("MT90".lowercase())) {
                    return "MT90"
                }
            }
            return "Others"
        }
}
