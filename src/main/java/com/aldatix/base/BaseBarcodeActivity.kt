package com.aldatix.base

/**
 * Base of the screens that look items up by barcode: the last code read and the hook each such
 * screen answers a read code with.
 */
abstract class BaseBarcodeActivity : BaseActivity() {
    open var barCode: String = ""

    abstract fun onBarcodeResult(barcodeStr: String?, fromCamera: Boolean)
}
