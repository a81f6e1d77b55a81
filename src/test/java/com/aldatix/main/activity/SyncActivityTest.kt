/*
 * Logs in through NewLoginActivity against the local server, runs the SyncActivity started by the
 * login, and inspects the Realm store and the activity results. The tests cover a first full sync,
 * sync per user type and language, a later sync that applies only changes, a full re-download
 * after a language change, server errors and an expired token. Each test starts the server with a
 * branch code saved. Tests that need a later sync reuse the same sync intent.
 */
package com.aldatix.main.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.AppHost
import com.aldatix.Backend.Companion.idleUntil
import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.basket.BasketHost.Companion.chooseRow
import com.aldatix.basket.BasketHost.Companion.dialogView
import com.aldatix.libraries.ui.components.inputs.EdfInputWithoutLabel
import com.aldatix.managers.ConnectionManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Category
import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.models.PriceListLine
import com.aldatix.models.SyncStatus
import com.aldatix.models.Translation
import com.aldatix.models.UserWithoutAccount
import com.aldatix.shared.utils.Utils
import com.aldatix.start.NewLoginActivity
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.gson.JsonObject
import io.realm.Realm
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

@RunWith(RobolectricTestRunner::class)
class SyncActivityTest {
    private val server = AppHost.startServer().also { Utils.saveToGlobals("_BranchCode", "BER") }
    /**
     * item() reads from this default Realm, which each sync writes into.
     */
    private val realm = Realm.getDefaultInstance()

    @After
    fun stop() = server.stop()

    private fun item(id: String) = realm.where(Item::class.java).equalTo("id", id).findFirst()

    /** Logs in as [user] (anna) on the launcher after [prepare]; returns it with the sync it started. */
    private fun login(user: String = "anna", password: String = "anna123", prepare: (NewLoginActivity) -> Unit = {}): Pair<NewLoginActivity, Intent> {
        val login = Robolectric.buildActivity(NewLoginActivity::class.java).setup().get()
        // prepare runs on the login screen before the credentials are typed, for example to change
        // the language.
        prepare(login)
        login.findViewById<EdfInputWithoutLabel>(R.id.edtUsername).editText.setText(user)
        login.findViewById<EdfInputWithoutLabel>(R.id.edtPassword).editText.setText(password)
        login.findViewById<View>(R.id.btnLogin).performClick()
        idleUntil { shadowOf(login).peekNextStartedActivity() != null }
        // nextStartedActivity consumes the intent, so the intent must be kept and passed on by the
        // caller.
        return login to shadowOf(login).nextStartedActivity
    }

    /** Runs a sync until it finishes or shows its error dialog. */
    private fun sync(intent: Intent): SyncActivity {
        val sync = Robolectric.buildActivity(SyncActivity::class.java, intent).setup().get()
        // A sync that fails stays open with its error dialog, so waiting only for it to finish
        // could run forever.
        idleUntil { sync.isFinishing || ShadowDialog.getLatestDialog()?.isShowing == true }
        return sync
    }

    @Test
    fun loginSyncsTheCatalogueFromAnEmptyStoreAndOpensMain() {
        val (login, request) = login()
        val sync = sync(request)
        assertEquals(Activity.RESULT_OK, shadowOf(sync).resultCode)
        assertEquals("Orange juice 1 l", item("1003")!!.name)
        // A first sync into an empty store is expected to create 8 categories, 16 price list lines
        // and 2 campaign headers, and to store German translation text.
        assertEquals(8, realm.where(Category::class.java).findAll().size)
        assertEquals(16, realm.where(PriceListLine::class.java).findAll().size)
        assertEquals(2, realm.where(PreOrderCampaignHeader::class.java).findAll().size)
        assertEquals("Rechnungen", realm.where(Translation::class.java).equalTo("keyName", "Invoices").findFirst()!!.deu)
        // Handing RESULT_OK back to the login screen must make it start MainActivity.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun syncDropsTheExpiredCampaignFromTheCampaignsHomeAndViewAll() {
        sync(login().second)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Two campaign headers are synced, but only 1 is listed, so the expired one must be left
        // out.
        assertEquals(1, main.findViewById<RecyclerView>(R.id.rvPreOrderCampaignHeaders).adapter!!.itemCount)
        main.findViewById<View>(R.id.preOrderCampaignsHeader).findViewById<View>(R.id.tvViewAll).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The full campaign list opened by View all must leave it out too.
        assertEquals(1, main.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test
    fun multiUserRepSyncsItsUsersWithoutAccount() {
        sync(login("dan", "dan123").second)
        // The rep's users without an account are stored in the order shown.
        assertEquals(listOf("Mia Corner", "Max Corner"), realm.where(UserWithoutAccount::class.java).findAll().map { it.name })
    }

    @Test
    fun turkishChosenAtLoginSyncsAndOpensMainInTurkish() {
        val (login, request) = login {
            it.findViewById<View>(R.id.btnChangeLanguage).performClick()
            // chooseRow and dialogView pick "Türkçe" in the language dialog the button opened.
            chooseRow("Türkçe")
            dialogView().findViewById<View>(R.id.btnOk).performClick()
        }
        // The sync's result code is passed back to the login screen, as the framework would
        // deliver it.
        shadowOf(login).receiveResult(request, shadowOf(sync(request)).resultCode, null)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals("Faturalar" to "Hoşgeldiniz", TranslationManager.translate("Invoices") to TranslationManager.translate("Welcome"))
    }

    @Test
    fun secondSyncAppliesOnlyTheChanges() {
        val request = login().second
        sync(request)
        // A local rename that the server does not change shows whether a later sync overwrites
        // unchanged records.
        realm.executeTransaction { item("1001")!!.name = "kept" }
        // The server record is deep-copied before editing, so the stored copy is not changed in
        // place.
        server.data.put("items", server.data.find("items", "1003")!!.deepCopy().apply {
            getAsJsonObject("names").addProperty("ENG", "Orange juice 1.5 l")
        })
        server.data.delete("items", "1007")
        assertEquals(Activity.RESULT_OK, shadowOf(sync(request)).resultCode)
        assertEquals("Orange juice 1.5 l", item("1003")!!.name)
        assertNull(item("1007"))
        // Item 1003 is renamed and 1007 is removed, but 1001 keeps its local name, so only changed
        // records were applied.
        assertEquals("kept", item("1001")!!.name)
    }

    @Test
    fun changedLanguageDownloadsEverything() {
        val request = login().second
        sync(request)
        realm.executeTransaction { item("1001")!!.name = "kept" }
        // After the language changes, the next sync downloads everything again, which overwrites
        // the local rename of 1001.
        EdafApplication.languageCode = "DEU"
        sync(request)
        assertEquals("Still water 1.5 l", item("1001")!!.name)
    }

    @Test
    fun serverErrorShowsTheDialogAndFinishesWithoutOk() {
        val request = login().second
        // A category record with no usable fields makes the sync fail with its error dialog.
        server.data.put("categories", JsonObject().apply { addProperty("id", "BROKEN") })
        val sync = sync(request)
        // The store keeps item 1003 even though the sync failed.
        assertTrue(item("1003") != null)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton).performClick()
        assertTrue(sync.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sync).resultCode)
        // The failed sync leaves the user's sync status with completedDate 0, so it does not count
        // as completed.
        assertEquals(0L, realm.where(SyncStatus::class.java).equalTo("syncId", "U100").findFirst()!!.completedDate)
    }

    @Test
    fun secondSyncKeepsTheProgressReachedWhenItemsStart() {
        val request = login().second
        sync(request)
        // This time the failure happens in items. The progress must still be above zero, because
        // the value reached before items started is kept.
        server.data.put("items", JsonObject().apply { addProperty("id", "BROKEN") })
        assertTrue(sync(request).findViewById<CircularProgressIndicator>(R.id.progressView).progress > 0)
    }

    @Test
    fun expiredSessionReturnsToLogin() {
        val request = login().second
        // When the server rejects the token, the sync must go to the login screen with
        // UNAUTHORIZED set to true.
        ConnectionManager.setAccessToken("expired")
        val sync = Robolectric.buildActivity(SyncActivity::class.java, request).setup().get()
        idleUntil { shadowOf(sync).peekNextStartedActivity() != null }
        val next = shadowOf(sync).nextStartedActivity
        assertEquals(NewLoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("UNAUTHORIZED", false))
    }
}
