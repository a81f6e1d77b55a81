/*
 * Checks that BarcodeParser.getResultOf reads GS1 element strings, a price-embedded EAN-13 and a
 * bare 14-digit GTIN into one result object. Each test feeds a fixed scan and compares the parsed
 * GTIN, EAN, batch, expiry, weight or count.
 */
package com.aldatix.libraries.core.barcode.parser

import java.math.BigDecimal
import java.text.SimpleDateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BarcodeParserTest {
    /**
     * Dates are compared as yyyy-MM-dd text, so the time part of expirationDate plays no role.
     */
    private val day = SimpleDateFormat("yyyy-MM-dd")

    @Test
    fun gs1CodeWithSeveralIdentifiers() {
        // After the ]C1 symbology prefix, the group separator ends the variable-length batch. Net
        // weight 3103 has three decimals, so 001250 becomes 1.250 kg, and getCount reports that
        // same weight.
        val result = BarcodeParser.getResultOf("]C110LOT42\u001D0104012345678901172512313103001250")!!
        assertEquals("04012345678901", result.getGtin())
        assertEquals("LOT42", result.batch)
        assertEquals("2025-12-31", day.format(result.expirationDate!!))
        assertEquals(BigDecimal("1.250"), result.weightInKilogram)
        assertEquals("1.250", result.getCount())
    }

    @Test
    fun dayZeroIsTheLastDayOfTheMonth() {
        // The expiry 000200 gives year 2000, month 02 and day 00. Day 00 must become the month's
        // last day, which is the 29th because 2000 is a leap year.
        val result = BarcodeParser.getResultOf("010401234567890117000200")!!
        assertEquals("2000-02-29", day.format(result.expirationDate!!))
    }

    @Test
    fun ean13PriceCode() {
        val result = BarcodeParser.getResultOf("2123450012490")!!
        assertEquals("2123450012490", result.getGtin())
        assertEquals("212345", result.getEan())
        // The test expects the first six digits as EAN and the weight digits before the check
        // digit as the count 1.249.
        assertEquals("1.249", result.getCount())
    }

    @Test
    fun fourteenDigitCodeAlsoCarriesTheEan() {
        val result = BarcodeParser.getResultOf("04012345678901")!!
        assertEquals("04012345678901", result.getGtin())
        // The 13-digit EAN is the GTIN without its leading zero.
        assertEquals("4012345678901", result.getEan())
    }

    @Test
    fun unreadableCodeGivesOnlyTheInput() {
        // The weight field holds letters, so the parse fails. The whole input is returned as the
        // GTIN, with EAN and count left null.
        val result = BarcodeParser.getResultOf("01040123456789013103ABCDEF")!!
        assertEquals("01040123456789013103ABCDEF", result.getGtin())
        assertNull(result.getEan())
        assertNull(result.getCount())
    }
}
