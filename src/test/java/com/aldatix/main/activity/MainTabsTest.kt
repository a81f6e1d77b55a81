/*
 * Drives MainActivity's search and More tabs and its choice of start tab through MainScreen. The
 * list helper lays out the RecyclerView so row titles can be read and tapped. The start-tab tests
 * set the app setting or notification values in the block given to MainScreen. They then check
 * which fragment is shown and that the notification values are reset.
 */
package com.aldatix.main.activity

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.MainScreen
import com.aldatix.R
import com.aldatix.category.CategoriesFragment
import com.aldatix.managers.TranslationManager
import com.aldatix.preordercampaigns.fragment.TodayFragment
import com.aldatix.shared.utils.Utils
import com.aldatix.start.NewLoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The search and more tabs, and the tab MainActivity starts on. */
@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    private lateinit var screen: MainScreen

    @After
    fun stop() = screen.stop()

    /**
     * Measuring and laying out creates the row views that titles() and tap() read.
     */
    private fun list() = screen.view<RecyclerView>(R.id.recyclerView).apply { measure(0, 0); layout(0, 0, 1080, 4000) }

    /**
     * text2 holds each row's title.
     */
    private fun titles() = list().let { list -> (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(android.R.id.text2).text.toString() } }

    /**
     * Setting the text and idling lets the search run before the titles are read.
     */
    private fun search(text: String): List<String> {
        screen.view<EditText>(R.id.searchInput).setText(text)
        screen.idle()
        return titles()
    }

    @Test
    fun searchFindsItemsByAnyLanguageAndWithoutDiacritics() {
        screen = MainScreen()
        screen.activity.navView!!.selectedItemId = R.id.searchmenu
        screen.idle()
        // English titles come back for a German word, so items match through their names in other
        // languages.
        assertEquals(listOf("Still water 1.5 l", "Sparkling water 1.5 l"), search("Wasser"))
        // "sise" does not occur in the English title, so the match must come from another name
        // compared without diacritics.
        assertEquals(listOf("Deposit bottle"), search("sise"))
        screen.tap(list(), 0)
        assertEquals(R.id.itemDetailFragment2, screen.destination())
    }

    @Test
    fun moreOpensPrivacyPolicyAndLogsOut() {
        screen = MainScreen()
        screen.activity.navView!!.selectedItemId = R.id.morelistmenu
        screen.idle()
        val rows = titles()
        // The rows are found by their translated titles, not by fixed positions.
        screen.tap(list(), rows.indexOf(TranslationManager.translate("PrivacyPolicy")))
        assertEquals(R.id.privacyPolicyFragment, screen.destination())
        // The test goes back to the More list before tapping Logout.
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.idle()
        screen.tap(list(), rows.indexOf(TranslationManager.translate("Logout")))
        val login = shadowOf(screen.activity).nextStartedActivity
        assertEquals(NewLoginActivity::class.java.name, login.component!!.className)
        // The login screen is built from the started intent. The token and user are checked after
        // its setup, when the session must be empty.
        Robolectric.buildActivity(NewLoginActivity::class.java, login).setup()
        assertEquals("", Utils.getFromGlobals("accessToken", "x"))
        assertNull(Utils.getUser())
    }

    @Test
    fun startTabComesFromTheAppSettingAndANotificationActionOpensCampaigns() {
        // The block sets the app setting's initialAppScreen to categories, and the first fragment
        // follows it.
        screen = MainScreen { Utils.getAppSetting()!!.initialAppScreen = "categories" }
        assertTrue(screen.fragment() is CategoriesFragment)
        Utils.saveToGlobals("openAfterNotification", 1)
        // Pausing and resuming makes the activity act on openAfterNotification = 1.
        screen.controller.pause().resume()
        screen.idle()
        assertTrue(screen.fragment() is TodayFragment)
        // The flag is reset to 0, so it takes effect only once.
        assertEquals(0, Utils.getFromGlobals("openAfterNotification", 0))
    }

    @Test
    fun openedFromANotificationShowsItAndClosingItOpensCampaigns() {
        screen = MainScreen {
            Utils.getAppSetting()!!.initialAppScreen = "categories"
            // The value 2 together with a message makes the main screen show that message in a
            // dialog first.
            Utils.saveToGlobals("openAfterNotification", 2)
            Utils.saveToGlobals("notificationMessage", "Fresh offers")
        }
        val toast = ShadowDialog.getLatestDialog()
        assertEquals("Fresh offers", toast.findViewById<TextView>(R.id.toast_message).text.toString())
        assertTrue(screen.fragment() is CategoriesFragment)
        toast.findViewById<View>(R.id.toast_button).performClick()
        screen.idle()
        assertTrue(screen.fragment() is TodayFragment)
        // Closing the dialog clears the stored message.
        assertEquals("", Utils.getFromGlobals("notificationMessage", "x"))
    }
}
