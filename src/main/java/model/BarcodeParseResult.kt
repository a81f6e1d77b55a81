package model

import java.math.BigDecimal
import java.util.Date

/**
 * What BarcodeParser reads from a scanned code; a code it cannot read carries only [gtin].
 */
class BarcodeParseResult(
    private val gtin: String?,
    val batch: String? = null,
    val expirationDate: Date? = null,
    val weightInKilogram: BigDecimal? = null,
    val weightInParts: BigDecimal? = null,
    val minimumDurabilityDate: Date? = null,
    val gtin13: String? = null,
    val serialNumber: String? = null,
    val sellingPriceWithThreeDecimals: BigDecimal? = null,
    val pluPriceSellingUnit: String? = null
) {
    fun getGtin(): String? = gtin

    /** The EAN-13 carried by the code: its 14-digit code (AI 02, else the GTIN) without its leading 0, or the PLU of a price code. */
    fun getEan(): String? = (gtin13 ?: gtin?.takeIf { it.length == 14 })?.removePrefix("0") ?: pluPriceSellingUnit

    /** The quantity the code carries: a count, a weight or the weighed quantity of a price code. */
    fun getCount(): String? = (weightInParts ?: weightInKilogram ?: sellingPriceWithThreeDecimals)?.toPlainString()
}
