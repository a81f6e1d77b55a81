package com.aldatix.shared.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.aldatix.R
import com.aldatix.main.activity.MainActivity

/**
 * The barcode scanner. Not rebuilt: there is no camera here, so the code is typed in place of a scan
 * (as the screen says at its top) and returned as the result extra "barcode". Takes the extras
 * "Page_Title" and "Page_Message"; "keepLatestFlashStatus" concerns the camera's light and is not read.
 */
class BarcodeScannerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_scanner)
        findViewById<TextView>(R.id.scannerTitle).text = intent.getStringExtra("Page_Title")
        findViewById<TextView>(R.id.scannerMessage).text = intent.getStringExtra("Page_Message")
        val input = findViewById<EditText>(R.id.barcodeInput)
        input.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_DONE).also { if (it) returnBarcode(input) }
        }
        findViewById<View>(R.id.barcodeDone).setOnClickListener { returnBarcode(input) }
    }

    private fun returnBarcode(input: EditText) {
        val barcode = input.text.toString().trim()
        if (barcode.isEmpty()) return
        setResult(RESULT_OK, Intent().putExtra("barcode", barcode))
        finish()
    }

    companion object {
        /** The main screen, which opens the scanner and takes its results; `readBarcode` opens it again. */
        var current: MainActivity? = null
            private set

        fun setMainActivity(activity: MainActivity) {
            current = activity
        }
    }
}
