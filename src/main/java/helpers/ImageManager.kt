/*
 * Keeps item, category and brand pictures in a disk cache named "images" under the app's cache
 * directory. create gathers the distinct picture URLs from Realm. setCaching downloads the missing
 * files, or all of them, on a shared two-thread pool, then tells the listener on the main thread.
 * release cancels that run and drops the listener. loadImage serves one picture from the same
 * cache, downloading it first if absent, and sets the bitmap on the main thread. Cache files are
 * named by an MD5 hex of the URL, and downloads go through a ".part" file, so only complete files
 * ever count as cached.
 */
package helpers

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import com.aldatix.models.Brand
import com.aldatix.models.Category
import com.aldatix.models.Item
import io.realm.Realm
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The pictures of items, categories and brands, cached on disk: downloaded in the background when the
 * main screen asks for it, and loaded into image views from the cache (downloaded first when missing).
 */
class ImageManager private constructor(private val urls: List<String>, private val directory: File) {

    interface Listener {
        fun onFinishCaching()
    }

    /**
     * Listener and caching are set and cleared on the main thread only, including in the
     * completion post below.
     */
    private var listener: Listener? = null
    /**
     * The pending task of the current caching run; non-null means a run is in progress.
     */
    private var caching: Future<*>? = null

    /**
     * True as soon as any URL lacks its finished cache file.
     */
    fun isCacheNeeded(): Boolean = urls.any { !cacheFile(directory, it).exists() }

    /** Downloads the pictures not cached yet, or all of them again with [refresh]; the listener hears when it is done. */
    fun setCaching(refresh: Boolean) {
        // A second call during a run is ignored, even if it asks for refresh.
        if (caching != null) return
        val pending = urls.filter { refresh || !cacheFile(directory, it).exists() }
        caching = executor.submit {
            for (url in pending) {
                // release cancels with interruption; the loop checks this between files and exits
                // without notifying the listener.
                if (Thread.currentThread().isInterrupted) return@submit
                download(url, cacheFile(directory, url))
            }
            // Clearing caching on the main thread lets a later setCaching start a new run.
            mainHandler.post {
                caching = null
                listener?.onFinishCaching()
            }
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun release() {
        caching?.cancel(true)
        caching = null
        listener = null
    }

    companion object {
        /**
         * One pool of two threads is shared by every instance and by loadImage, so caching runs
         * and single loads queue behind each other.
         */
        private val executor = Executors.newFixedThreadPool(2)
        private val mainHandler = Handler(Looper.getMainLooper())

        fun create(realm: Realm, context: Context): ImageManager {
            val urls = realm.where(Item::class.java).findAll().map { it.visualUrl } +
                    realm.where(Category::class.java).findAll().map { it.visualUrl } +
                    realm.where(Brand::class.java).findAll().map { it.visualUrl }
            // Null and empty URLs are dropped first, so the !! cannot fail; distinct keeps a
            // picture shared by several records from being downloaded twice.
            return ImageManager(urls.filterNot { it.isNullOrEmpty() }.map { it!! }.distinct(), File(context.cacheDir, "images"))
        }

        fun loadImage(view: ImageView, url: String) {
            // Same directory that create uses, so pictures cached by setCaching are found here.
            val file = cacheFile(File(view.context.cacheDir, "images"), url)
            executor.execute {
                if (!file.exists()) download(url, file)
                // decodeFile returns null when the download failed or the data is not an image;
                // then the view is left unchanged.
                val bitmap = BitmapFactory.decodeFile(file.path) ?: return@execute
                mainHandler.post { view.setImageBitmap(bitmap) }
            }
        }

        /**
         * The name is the MD5 digest read as a positive number in hex; BigInteger drops leading
         * zeros, so names can be shorter than 32 characters.
         */
        private fun cacheFile(directory: File, url: String) =
            File(directory, BigInteger(1, MessageDigest.getInstance("MD5").digest(url.toByteArray())).toString(16))

        private fun download(url: String, file: File) {
            try {
                file.parentFile?.mkdirs()
                // Data is written to a ".part" file and renamed when complete, so an interrupted
                // download never appears under the final name.
                val part = File(file.path + ".part")
                URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                part.renameTo(file)
            } catch (e: IOException) {
                // A failed download is only logged; the cache file stays missing, so the picture
                // is tried again on the next run or load.
                Log.d("ImageManager", "$url: ${e.message}")
            }
        }
    }
}
