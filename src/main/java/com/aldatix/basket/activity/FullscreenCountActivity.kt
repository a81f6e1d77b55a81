/*
 * Full-screen screen that shows four texts passed in the launching intent. It also turns keys from
 * a physical scanner into a barcode. Key releases build up barCode one character at a time. Enter
 * either looks up the item through Barcode.showItemFromBarcode or closes the screen. Camera
 * results go through the same lookup. Notifications are not shown here; they are stored in
 * globals.
 */
package com.aldatix.basket.activity

import android.os.Bundle
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.navigation.Navigation
import com.aldatix.R
import com.aldatix.base.BaseBarcodeActivity
import com.aldatix.shared.utils.Barcode
import com.aldatix.shared.utils.Utils

class FullscreenCountActivity : BaseBarcodeActivity() {
    private var text1: TextView? = null
    private var text2: TextView? = null
    private var text3: TextView? = null
    private var text4: TextView? = null
    private val backPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fullscreen_count_layout)
        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        // Missing extras give null, which leaves the matching TextView empty.
        val text1s = intent.getStringExtra("txt1s")
        val text2s = intent.getStringExtra("txt2s")
        val text3s = intent.getStringExtra("txt3s")
        val text4s = intent.getStringExtra("txt4s")

        // The views are assigned in initializeUIElements, which must have run before this point,
        // or these !! calls throw.
        text1!!.text = text1s
        text2!!.text = text2s
        text3!!.text = text3s
        text4!!.text = text4s
    }

    override fun initializeUIElements() {
        text1 = findViewById(R.id.text1)
        text2 = findViewById(R.id.text2)
        text3 = findViewById(R.id.text3)
        text4 = findViewById(R.id.text4)
    }

    override fun clickBack(view: View?) {
        finish()
    }

    override fun showNotification(notificationMessage: String?) {
        // Saves the message instead of displaying it, so it can be picked up after this screen.
        Utils.saveToGlobals("openAfterNotification", 2);
        Utils.saveToGlobals("notificationMessage", "$notificationMessage")
    }

    override var barCode: String = ""

    /**
     * Only the virtual-keyboard branch sets handled. Keys from physical devices are therefore
     * always reported as not consumed, even after they are added to barCode.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        var handled = false
        // Keys from a physical device are collected into the barcode; others go the default way
        if (event.deviceId == KeyCharacterMap.VIRTUAL_KEYBOARD) {
            handled = super.dispatchKeyEvent(event)
        } else if (event.action == KeyEvent.ACTION_UP) {
            val key = event.keyCode
            if (key == KeyEvent.KEYCODE_BACK) {
                finish()
                barCode = ""
            } else if (key == KeyEvent.KEYCODE_ENTER) {
                // A minimum of 8 characters: "12345678" is looked up, while "1234567" closes the
                // screen instead. Either way the buffer is cleared for the next scan.
                if (barCode.length >= 8) {
                    Barcode.showItemFromBarcode(
                        this,
                        barCode,
                        Navigation.findNavController(
                            this,
                            R.id.fragmentContainer
                        ),
                        _dialogManager
                    )
                    barCode = ""
                } else {
                    finish()
                    barCode = ""
                }
            } else if (event.unicodeChar != 0) {
                // Any other released key that types a character, e.g. not Shift, is appended as
                // its Unicode character.
                barCode += event.unicodeChar.toChar()
            }
        }
        return handled
    }

    override fun onBarcodeResult(barcodeStr: String?, fromCamera: Boolean) {
        // A null result leaves the previous barCode in place, but null is still passed to the
        // lookup.
        if (barcodeStr != null) {
            barCode = barcodeStr
        }
        Barcode.showItemFromBarcode(
            this,
            barcodeStr,
            Navigation.findNavController(
                this,
                R.id.fragmentContainer
            ),
            _dialogManager
        )
    }
}
