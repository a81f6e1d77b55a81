/*
 * Drives the login activity against a local AppHost server whose data the tests change, covering
 * sign-in, refusals, branch and language choice, two-factor codes, password changes and update
 * offers. login types the credentials and taps the button. started waits for a screen start and
 * consumes it. complete runs a follow-up screen from its request and hands its result back to the
 * login activity, so chains of screens can be walked step by step. Server-side results are checked
 * through server.data.
 */
package com.aldatix.start

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.aldatix.AppHost
import com.aldatix.Backend.Companion.idleUntil
import com.aldatix.R
import com.aldatix.basket.BasketHost.Companion.markedRows
import com.aldatix.libraries.ui.components.inputs.EdfInputWithoutLabel
import com.aldatix.main.activity.SyncActivity
import com.aldatix.main.activity.VerificationActivity
import com.aldatix.models.Customer
import com.aldatix.shared.utils.Utils
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.bool
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewLoginActivityTest {
    /**
     * JUnit builds a new test instance for each test, so every test starts its own server and
     * stores branch code BER.
     */
    private val server = AppHost.startServer().also { Utils.saveToGlobals("_BranchCode", "BER") }

    @After
    fun stop() = server.stop()

    private fun launch(): NewLoginActivity = Robolectric.buildActivity(NewLoginActivity::class.java).setup().get()

    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EdfInputWithoutLabel>(id).editText.setText(text)

    private fun login(activity: Activity, username: String, password: String) {
        type(activity, R.id.edtUsername, username)
        type(activity, R.id.edtPassword, password)
        activity.findViewById<View>(R.id.btnLogin).performClick()
    }

    /** Waits for [activity] to start [type] and returns the intent. */
    private fun started(activity: Activity, type: Class<*>): Intent {
        // The login answer arrives asynchronously, so the test polls with peek, which leaves the
        // start in place, until one is recorded. nextStartedActivity then consumes it.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.also { assertEquals(type.name, it.component?.className) }
    }

    /** Opens the screen [login] asked for, fills it in, taps [button] and hands its result back to [login]. */
    @Suppress("UNCHECKED_CAST")
    private fun complete(login: Activity, request: Intent, button: Int, vararg inputs: Pair<Int, String>) {
        // The screen class is loaded from the request's component name, so any follow-up screen
        // can be run by this helper.
        val screenClass = Class.forName(request.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(screenClass, request).setup().get()
        inputs.forEach { (id, text) -> type(screen, id, text) }
        screen.findViewById<View>(button).performClick()
        // It waits until the screen finishes, so that its result code and intent are set.
        idleUntil { screen.isFinishing }
        // receiveResult delivers that result to the login activity as the answer to the same
        // request.
        shadowOf(login).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /**
     * Sets latestVersion and the mandatory flag in the server's settings before launch, so the
     * login answer offers the update.
     */
    private fun offerUpdate(mandatory: Boolean) = server.data.root.getAsJsonObject("settings").run {
        addProperty("latestVersion", "5.7.0")
        addProperty("updateMandatory", mandatory)
    }

    @Test
    fun goodLoginStoresSessionFetchesCustomerAndStartsSync() {
        val activity = launch()
        login(activity, "anna", "anna123")
        started(activity, SyncActivity::class.java)
        assertTrue(Utils.getFromGlobals("accessToken", "")!!.isNotEmpty())
        assertTrue(Utils.getFromGlobals("appSetting", "")!!.contains("pricePresentation"))
        assertEquals("U100", Utils.getUser()!!.id)
        assertEquals("C10000", Utils.customerIdFromSP)
        // A good login stores an access token, the app settings, the user, and the customer
        // fetched into Realm.
        assertEquals("Corner Market", Realm.getDefaultInstance().where(Customer::class.java).findFirst()!!.name)
    }

    @Test
    fun emptyUserNameKeepsLoginOff() {
        val activity = launch()
        type(activity, R.id.edtPassword, "anna123")
        // With only a password typed, the login button stays disabled.
        assertFalse(activity.findViewById<View>(R.id.btnLogin).isEnabled)
    }

    @Test
    fun refusalsShowTheServersMessageAndTheFormAgain() {
        val activity = launch()
        login(activity, "anna", "nope")
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Wrong username or password", text(dialog(), R.id.toast_message))
        // The first refusal's dialog is kept, so the next wait ends only when a different dialog
        // appears.
        val wrongPassword = ShadowDialog.getLatestDialog()
        // Deleting customer C10000 makes the correct password fail later with "Unknown customer".
        server.data.delete("customers", "C10000")
        login(activity, "anna", "anna123")
        idleUntil { ShadowDialog.getLatestDialog() !== wrongPassword }
        assertEquals("Unknown customer", text(dialog(), R.id.toast_message))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnLogin).visibility)
    }

    @Test
    fun rememberedCredentialsLogInAutomaticallyNextTime() {
        val first = launch()
        login(first, "anna", "anna123")
        started(first, SyncActivity::class.java)
        // The password is kept after login, so the second launch goes to sync without anything
        // being typed.
        assertEquals("anna123", Utils.getFromGlobals("password", ""))
        started(launch(), SyncActivity::class.java)
    }

    @Test
    fun branchAndLanguageAreChosen() {
        // An empty stored branch makes launch show the branch dialog, and its row 1 stores HAM.
        Utils.saveToGlobals("_BranchCode", "")
        val activity = launch()
        dialog().findViewById<LinearLayout>(R.id.selectionRows).getChildAt(1).performClick()
        assertEquals("HAM", Utils.getFromGlobals("_BranchCode", ""))
        assertEquals("Login to Hamburg with your account", text(activity.window.decorView, R.id.tvLoginTitle))
        activity.findViewById<View>(R.id.btnChangeLanguage).performClick()
        // Row 1 of the language dialog switches the screen's texts to German.
        dialog().findViewById<LinearLayout>(R.id.selectionRows).getChildAt(1).performClick()
        dialog().findViewById<View>(R.id.btnOk).performClick()
        assertEquals("Willkommen", text(activity.window.decorView, R.id.tvWelcome))
        assertEquals("ANMELDEN", text(activity.window.decorView, R.id.btnLogin))
        activity.findViewById<View>(R.id.btnChangeLocation).performClick()
        // Reopening each dialog marks the row that is currently chosen.
        assertEquals(listOf("Hamburg"), markedRows())
        activity.findViewById<View>(R.id.btnChangeLanguage).performClick()
        assertEquals(listOf("Deutsch"), markedRows())
    }

    @Test
    fun storedBranchNoLongerOfferedIsChosenAgain() {
        // A stored branch code of MUC still brings up the branch dialog, and row 1 then sets the
        // Hamburg title.
        Utils.saveToGlobals("_BranchCode", "MUC")
        val activity = launch()
        dialog().findViewById<LinearLayout>(R.id.selectionRows).getChildAt(1).performClick()
        assertEquals("Login to Hamburg with your account", text(activity.window.decorView, R.id.tvLoginTitle))
    }

    @Test
    fun twoFactorCodeCompletesLoginAndTheAutoPrintSyncSavesThePrintJobs() {
        val activity = launch()
        login(activity, "ben", "ben123")
        // This user needs a code. Entering 424242 on the verification screen lets login continue
        // to sync.
        complete(activity, started(activity, VerificationActivity::class.java), R.id.btnVerify, R.id.edtCode to "424242")
        // Running the started sync screen prints job PJ-3 on the server and writes a file starting
        // with INV-0803 under external storage.
        Robolectric.buildActivity(SyncActivity::class.java, started(activity, SyncActivity::class.java)).setup()
        assertEquals("C20000", Utils.customerIdFromSP)
        idleUntil { server.data.find("printJobs", "PJ-3")!!.bool("printed") }
        assertTrue(File(Environment.getExternalStorageDirectory(), "Edaf/Documents/PrintJobs").list()!!.any { it.startsWith("INV-0803") })
    }

    @Test
    fun firstLoginChangesPasswordBeforeSync() {
        val activity = launch()
        login(activity, "cora", "welcome")
        val request = started(activity, ChangePasswordActivity::class.java)
        // The change-password screen gets the old password in the oldPass extra.
        assertEquals("welcome", request.getStringExtra("oldPass"))
        complete(activity, request, R.id.btnChangePassword, R.id.edtNewPassword to "spring24", R.id.edtPasswordAgain to "spring24")
        started(activity, SyncActivity::class.java)
        // The new password is stored in the server's reps data.
        assertEquals("spring24", server.data.find("reps", "cora")!!.get("password").asString)
    }

    @Test
    fun forgottenPasswordIsResetWithTheCode() {
        val activity = launch()
        // The reset runs through the reset, verification and change-password screens in that order
        // before sync starts.
        activity.findViewById<View>(R.id.btnGoResetPassword).performClick()
        complete(activity, started(activity, ResetPasswordActivity::class.java), R.id.btnSendResetCode, R.id.edtUsername to "ben")
        complete(activity, started(activity, VerificationActivity::class.java), R.id.btnVerify, R.id.edtCode to "424242")
        complete(activity, started(activity, ChangePasswordActivity::class.java), R.id.btnChangePassword,
            R.id.edtNewPassword to "autumn25", R.id.edtPasswordAgain to "autumn25")
        started(activity, SyncActivity::class.java)
        assertEquals("autumn25", server.data.find("reps", "ben")!!.get("password").asString)
    }

    @Test
    fun availableUpdateIsOfferedAndCanBeSkipped() {
        offerUpdate(false)
        val activity = launch()
        login(activity, "anna", "anna123")
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Version 5.7.0 is available", text(dialog(), R.id.tvMessage))
        // The negative button skips an optional update, and login goes on to sync.
        dialog().findViewById<View>(R.id.negativeButton).performClick()
        started(activity, SyncActivity::class.java)
    }

    @Test
    fun refusedMandatoryUpdateClosesTheApp() {
        offerUpdate(true)
        val activity = launch()
        login(activity, "anna", "anna123")
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog().findViewById<View>(R.id.negativeButton).performClick()
        // Refusing a mandatory update finishes the login activity.
        assertTrue(activity.isFinishing)
    }
}
