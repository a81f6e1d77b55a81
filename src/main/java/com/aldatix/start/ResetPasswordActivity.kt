/*
 * Posts the trimmed user name and the app's language code to Accounts/checkUser. When the response
 * passes newCheckResponse, it returns RESULT_OK with the whole response JSON as the
 * "CheckUserResponse" string extra. An empty name shows a translated toast instead, and nothing is
 * posted when checkNetwork fails.
 */
package com.aldatix.start

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.android.volley.Response
import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.base.BaseActivity
import com.aldatix.libraries.ui.components.inputs.EdfInputWithoutLabel
import com.aldatix.managers.ConnectionManager
import com.aldatix.managers.TranslationManager
import com.aldatix.shared.utils.Utils
import org.json.JSONObject

/**
 * Forgot password: asks the server to check the user name and send that user a code; the server's
 * answer goes back to the login as "CheckUserResponse".
 */
class ResetPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        initializeRealm = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        val edtUsername = findViewById<EdfInputWithoutLabel>(R.id.edtUsername)
        edtUsername.hint = TranslationManager.translate("Username")
        val btnSendResetCode = findViewById<Button>(R.id.btnSendResetCode)
        TranslationManager.translateButton(btnSendResetCode)
        btnSendResetCode.setOnClickListener {
            // Trimmed, so a name made only of spaces is rejected as empty and never posted.
            val username = edtUsername.text.trim()
            if (username.isEmpty()) {
                _dialogManager?.showToast(TranslationManager.translate("UserNameCannotBeEmpty"), TranslationManager.translate("Close"), true, true)
            } else if (checkNetwork()) {
                val body = JSONObject().put("username", username).put("language", EdafApplication.languageCode)
                ConnectionManager.post("Accounts/checkUser", body, Response.Listener<JSONObject> { response ->
                    if (newCheckResponse(response)) {
                        // The response is passed on as text via toString, so the receiver has to
                        // parse it back into JSON.
                        setResult(RESULT_OK, Intent().putExtra("CheckUserResponse", response.toString()))
                        finish()
                    }
                }, conSessionErrorListener)
            }
        }
    }

    override fun showNotification(message: String?) {
        // As on the change-password screen, a notification is stored in globals rather than
        // displayed, and a null message becomes the text "null".
        Utils.saveToGlobals("openAfterNotification", 2)
        Utils.saveToGlobals("notificationMessage", "" + message)
    }
}
