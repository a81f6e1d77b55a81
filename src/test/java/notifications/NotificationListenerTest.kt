/*
 * Checks under Robolectric that the main screen registers the signed-in user's id as the hub's
 * only tag and installs a push listener. It then checks what a push received while the screen is
 * open does: a dialog shows the body, one system notification is posted whose intent opens
 * NewLoginActivity with the body as the "notificationMessage" extra, and the dialog's button moves
 * the screen to the campaign destination.
 */
package notifications

import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import com.aldatix.MainScreen
import com.aldatix.R
import com.aldatix.shared.utils.Utils
import com.aldatix.start.NewLoginActivity
import com.microsoft.windowsazure.messaging.notificationhubs.NotificationHub
import com.microsoft.windowsazure.messaging.notificationhubs.NotificationMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.microsoft.windowsazure.messaging.notificationhubs.NotificationListener as HubListener

@RunWith(RobolectricTestRunner::class)
class NotificationListenerTest {
    /**
     * Each test gets a fresh MainScreen, and stop() after the test closes it, even when an
     * assertion fails.
     */
    private val screen = MainScreen()

    @After
    fun stop() = screen.stop()

    @Test
    fun mainScreenRegistersItsRepAndAPushIsShownAndOpensTheApp() {
        assertEquals(listOf(Utils.getUser()!!.id), NotificationHub.getTags().toList())
        // NotificationHub has no getter for its listener, so the private static field is read by
        // reflection; get(null) works because the field is static.
        val hub = NotificationHub::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(null) as HubListener
        // Starting on the search tab means the last assertion shows a move to the campaign
        // destination, not a screen that was already there.
        screen.activity.navView!!.selectedItemId = R.id.searchmenu
        screen.idle()
        val app = RuntimeEnvironment.getApplication()
        hub.onPushNotificationReceived(app, NotificationMessage("Aldatix", "New prices", emptyMap()))
        screen.idle()
        val toast = ShadowDialog.getLatestDialog()
        assertEquals("New prices", toast.findViewById<TextView>(R.id.toast_message).text.toString())
        // single() fails when no notification or more than one was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(NewLoginActivity::class.java.name, opens.component!!.className)
        assertEquals("New prices", opens.getStringExtra("notificationMessage"))
        toast.findViewById<View>(R.id.toast_button).performClick()
        screen.idle()
        assertEquals(R.id.navigation_campaign, screen.destination())
    }
}
