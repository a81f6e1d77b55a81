/*
 * Turns the basket page into a print adapter once the WebView finishes loading it, then either
 * saves it as a document or hands it to the system print service. The current user's
 * autoPrintStatus picks the path.
 */
package com.aldatix.basket

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import documents.DocumentSaver
import com.aldatix.libraries.core.permissions.PermissionsHelper
import com.aldatix.managers.TranslationManager
import com.aldatix.shared.utils.Utils

class PrintWebViewClient(private val webView: WebView, private val fragment: BasketFragment) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        val printAdapter = webView.createPrintDocumentAdapter("Document")

        // with auto print the document is saved instead of showing the print window
        val user = Utils.currentUser
        // Auto print saves the document only when storage permission is granted. Without it,
        // permission is requested and this load produces no output.
        if (user?.autoPrintStatus == true) {
            if (PermissionsHelper.isPermissionGranted(fragment.requireActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val documentSaver = DocumentSaver("Kestrel/Documents/PrintJobs", "orders")
                documentSaver.save(printAdapter)
                fragment.dialogManager2.showSnackBar(TranslationManager.translate("MessagePleaseWait"))
            } else {
                PermissionsHelper.askPermissionsFor(fragment.requireActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        } else {
            // mainActivityContext is preferred as the source of the print service, falling back to
            // the fragment's activity.
            val printManager = (Utils.mainActivityContext ?: fragment.requireActivity()).getSystemService(Context.PRINT_SERVICE) as PrintManager
            printManager.print("Kestrel Print", printAdapter, PrintAttributes.Builder().build())
        }
    }
}
