/*
 * Drives the app by hand under Robolectric: it starts the test server, builds the login screen,
 * answers its branch dialog and login form from system properties, and prints and draws each
 * screen it reaches to a PNG through show. The intent the login starts decides the way on: a sync
 * activity is built from it, its result code is fed back to the login screen, and that screen may
 * then start the main screen.
 */
package com.aldatix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.aldatix.libraries.ui.components.inputs.EdfInputWithoutLabel
import com.aldatix.main.activity.MainActivity
import com.aldatix.main.activity.SyncActivity
import com.aldatix.start.NewLoginActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The run command (README): starts the server stand-in and the launcher under Robolectric, picks the branch
 * (-Dbranch, else the first), logs in with -Duser and -Dpassword when given, prints the texts on screen and
 * writes it to target/login.png; a login that starts the sync runs it and opens the main screen (target/main.png). Not a test: Surefire runs it only when named (-Dtest=RunApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
class RunApp {
    /**
     * Collects visible texts depth first; a hidden view drops its whole subtree, a password field
     * gives one bullet per character, and an empty field gives its hint.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView && view.transformationMethod is PasswordTransformationMethod -> listOf("•".repeat(view.length()))
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only the most recent dialog counts, and only while it is still showing.
     */
    private fun shownDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    /** Prints the texts of [activity]'s screen and its dialog, and the screen it starts, and writes target/[name].png. */
    private fun show(activity: Activity, name: String) {
        // Runs pending main-thread work first, so the printed texts and the picture show the
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        println("Screen: " + texts(screen).joinToString(" | "))
        shownDialog()?.let { println("Dialog: " + texts(it).joinToString(" | ")) }
        // peekNextStartedActivity leaves the intent queued, so run can still read it afterwards.
        shadowOf(activity).peekNextStartedActivity()?.let { println("Started: " + it.component?.className + " " + it.extras?.keySet().orEmpty().toList()) }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        shownDialog()?.let {
            // The dialog's window is drawn centred on the screen picture: an 800 px wide screen
            // (400dp at xhdpi) and a 700 px dialog give a shift of 50 px.
            canvas.translate((screen.width - it.width) / 2f, (screen.height - it.height) / 2f)
            it.draw(canvas)
        }
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/$name.png")
    }

    @Test
    fun run() {
        val server = AppHost.startServer()
        println("Server stand-in at " + server.baseUrl)
        val activity = Robolectric.buildActivity(NewLoginActivity::class.java).setup().get()
        shownDialog()?.findViewById<LinearLayout>(R.id.selectionRows)?.let { rows ->
            println("Dialog: " + texts(shownDialog()!!).joinToString(" | "))
            val branch = (0 until rows.childCount).map { rows.getChildAt(it) }
                .firstOrNull { texts(it).contains(System.getProperty("branch")) } ?: rows.getChildAt(0)
            branch.performClick()
        }
        System.getProperty("user")?.let { user ->
            activity.findViewById<EdfInputWithoutLabel>(R.id.edtUsername).editText.setText(user)
            activity.findViewById<EdfInputWithoutLabel>(R.id.edtPassword).editText.setText(System.getProperty("password", ""))
            activity.findViewById<View>(R.id.btnLogin).performClick()
            // Waits until the login answers with a dialog or a started activity; no answer within
            // 10 s throws.
            Backend.idleUntil { shownDialog() != null || shadowOf(activity).peekNextStartedActivity() != null }
        }
        show(activity, "login")
        val next = shadowOf(activity).peekNextStartedActivity()
        if (next?.component?.className == SyncActivity::class.java.name) {
            // nextStartedActivity takes the queued intent off the queue, so it is not read again
            // below.
            val sync = Robolectric.buildActivity(SyncActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            Backend.idleUntil { sync.isFinishing || shownDialog() != null }
            // A sync that has finished is not drawn; one that is still open is showing a dialog.
            if (!sync.isFinishing) show(sync, "sync")
            // Hands the sync's result code to the login screen as the reply to the request it
            // started.
            shadowOf(activity).receiveResult(next, shadowOf(sync).resultCode, null)
            // Only a started main screen is built and shown.
            shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name }?.let {
                show(Robolectric.buildActivity(MainActivity::class.java, it).setup().get(), "main")
            }
        }
        server.stop()
    }
}
