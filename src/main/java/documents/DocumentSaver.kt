/*
 * Turns a PrintDocumentAdapter into a PDF file on external storage without a print dialog. save
 * drives the adapter through the print lifecycle itself: it calls onStart, then onLayout with
 * fixed A4 attributes, then onWrite of all pages into a new file, and finally onFinish. Each step
 * starts from the previous step's success callback. A failure at layout or write removes the file.
 * Because the work continues inside callbacks, save may return before the PDF is complete, if the
 * adapter answers asynchronously.
 */
package documents

import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File

/**
 * Writes a print document as a PDF under [directory] of the external storage, named [name] plus a
 * unique part, as an auto-print job is kept instead of shown in the print dialog.
 */
class DocumentSaver(private val directory: String, private val name: String) {

    fun save(adapter: PrintDocumentAdapter) {
        adapter.onStart()
        val folder = File(Environment.getExternalStorageDirectory(), directory)
        folder.mkdirs()
        // createTempFile adds a generated part between name and ".pdf", so repeated saves never
        // overwrite each other; a name shorter than three characters makes it throw
        // IllegalArgumentException.
        val file = File.createTempFile(name, ".pdf", folder)
        // A4, 600 by 600 dpi and no minimum margins; the adapter lays its content out for these
        // attributes.
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        // No previous attributes, cancellation signal or extras are passed, so the adapter treats
        // this as a first layout that cannot be cancelled.
        adapter.onLayout(null, attributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                // The file is opened only after layout succeeds; the mode flags create it if
                // needed and empty it before writing.
                val descriptor = ParcelFileDescriptor.open(
                    file, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_READ_WRITE
                )
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), descriptor, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) {
                        // The descriptor is closed before onFinish so the PDF is flushed and
                        // complete when the adapter releases its resources.
                        descriptor.close()
                        adapter.onFinish()
                    }

                    override fun onWriteFailed(error: CharSequence?) {
                        descriptor.close()
                        file.delete()
                    }
                })
            }

            // The temp file already exists, empty, from createTempFile, so it is deleted to leave
            // no stray PDF.
            override fun onLayoutFailed(error: CharSequence?) {
                file.delete()
            }
        }, null)
    }
}
