/*
 * Checks that reading numbers copes with grouping separators in comma-decimal and dot-decimal
 * locales. Each test sets the default locale and calls updateNumberFormats before reading. The
 * After method restores the locale saved when the test instance was built.
 */
package com.aldatix.shared.utils

import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val locale = Locale.getDefault()

    @After
    fun restore() = Locale.setDefault(locale)

    /**
     * The ten-second timeout makes a read that never returns fail instead of hanging the run.
     */
    @Test(timeout = 10000)
    fun readsGroupedMillionsInCommaDecimalLocales() {
        Locale.setDefault(Locale.GERMANY)
        Utils.updateNumberFormats()
        assertEquals(1234567.5, Utils.getDoubleFromDoubleMax2DigitMin0Digit(1234567.5), 0.0)
    }

    @Test
    fun readsGroupedThousandsInDotDecimalLocales() {
        Locale.setDefault(Locale.US)
        Utils.updateNumberFormats()
        assertEquals(1234.0, Utils.getDoubleFromDoubleMax2DigitMin0Digit(1234.0), 0.0)
    }
}
