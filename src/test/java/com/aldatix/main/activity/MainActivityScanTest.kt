package com.aldatix.main.activity

import android.content.Intent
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

/** Codes reach the main screen from a scanner broadcast or from the camera screen, and are looked up. */
@RunWith(RobolectricTestRunner::class)
class MainActivityScanTest {
    private val backend = Backend()
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val notFound = TranslationManager.translate("CouldNotFindItemWithBarcode")

    @After
    fun stop() = backend.stop()

    @Test
    fun scannerBroadcastIsLookedUp() {
        main.sendBroadcast(Intent("READ_BARCODE_FROM_OUT").putExtra("barcode", "4009999999999"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(notFound, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cameraCodeIsLookedUpAndTheScannerReopens() {
        main.readBarcode(null)
        val opened = shadowOf(main).nextStartedActivity
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, opened).setup().get()
        scanner.findViewById<EditText>(R.id.barcodeInput).setText("4009999999999")
        scanner.findViewById<View>(R.id.barcodeDone).performClick()
        shadowOf(main).receiveResult(opened, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals(notFound, ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(BarcodeScannerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
