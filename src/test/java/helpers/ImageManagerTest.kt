/*
 * Writes a 3 by 2 pixel PNG to a temp file and points item 1001's visual URL at it while the main
 * screen is built with downloadImagesOnBackgroundType set to 0. The test waits until the image
 * manager no longer needs to cache, deletes the file, then goes through categories to the items
 * list. The card's picture must then be 3 pixels wide, which it can only get from the cache.
 */
package helpers

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.aldatix.Backend
import com.aldatix.MainScreen
import com.aldatix.R
import com.aldatix.item.fragment.ItemsFragment
import com.aldatix.models.Item
import com.aldatix.shared.utils.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ImageManagerTest {
    private val picture = File.createTempFile("visual", ".png").apply { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", this) }
    private val screen = MainScreen { realm ->
        Utils.getAppSetting()!!.downloadImagesOnBackgroundType = 0
        realm.where(Item::class.java).equalTo("id", "1001").findFirst()!!.visualUrl = picture.toURI().toString()
    }

    @After
    fun stop() = screen.stop()

    @Test
    fun mainScreenCachesPicturesWhenOnlineAndCardsShowThemFromTheCache() {
        // Polls until the image manager reports that no caching is needed, so the picture has been
        // stored before its file is deleted.
        Backend.idleUntil { !screen.activity.imageManager!!.isCacheNeeded() }
        picture.delete()
        screen.activity.navView!!.selectedItemId = R.id.categoriesMenu
        screen.idle()
        screen.tap(screen.view(R.id.recyclerView), 0)
        // Two taps on the first row of successive lists reach the ItemsFragment holding item 1001.
        screen.tap(screen.view(R.id.recyclerView), 0)
        val items = screen.fragment() as ItemsFragment
        val image = MainScreen.card(items, "1001").itemView.findViewById<ImageView>(R.id.imgItem)
        // The image loads asynchronously, so the test waits until the view has a drawable.
        Backend.idleUntil { image.drawable != null }
        assertEquals(3, (image.drawable as BitmapDrawable).bitmap.width)
    }
}
