/*
 * Follows a scan round trip between MainActivity and BarcodeScannerActivity. The intent
 * MainActivity starts is used to build the scanner. The scanner's result is handed back to
 * MainActivity by hand, and the test checks the not-found toast and the scanner being started
 * again.
 */
package com.aldatix.main.activity

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.aldatix.Backend
import com.aldatix.R
import com.aldatix.managers.TranslationManager
import com.aldatix.shared.activities.BarcodeScannerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The app bar's scan button opens the camera screen; a code typed there goes back to the main screen and is looked up. */
@RunWith(RobolectricTestRunner::class)
class MainActivityScanTest {
    /**
     * Backend is created before the activity, following the order of the property initialisers.
     */
    private val backend = Backend()
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun stop() = backend.stop()

    @Test
    fun cameraCodeIsLookedUpAndTheScannerReopens() {
        main.appBar!!.searchButton.apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        // This intent is reused to build the scanner, so the scanner receives the same extras
        // MainActivity sent.
        val opened = shadowOf(main).nextStartedActivity
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, opened).setup().get()
        // This code is not in the catalogue, so the lookup must fail.
        scanner.findViewById<EditText>(R.id.barcodeInput).setText("4009999999999")
        scanner.findViewById<View>(R.id.barcodeDone).performClick()
        // Robolectric does not route results between activities, so the scanner's result code and
        // intent are passed to MainActivity explicitly.
        shadowOf(main).receiveResult(opened, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals(TranslationManager.translate("CouldNotFindItemWithBarcode"), ShadowToast.getTextOfLatestToast())
        // The scanner is reopened only after a delay; two seconds of looper time must be enough.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(BarcodeScannerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
