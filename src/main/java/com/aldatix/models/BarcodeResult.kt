package com.aldatix.models

/**
 * The outcome of a scanned barcode. [completion] is set when the scan was handled without opening
 * another screen (an error or an automatic add), so the scanner may open again.
 */
class BarcodeResult(isError: Boolean, val message: String?, isItemFound: Boolean) {
    val completion: Boolean = isError
    val itemFound: Boolean = isItemFound
}
