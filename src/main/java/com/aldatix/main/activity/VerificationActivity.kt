/*
 * Runs the two-factor step. It reads the server's challenge from the intent, then posts the typed
 * code together with the challenge id. When newCheckResponse accepts the answer, it returns the
 * full response as the result and closes. Otherwise, and on request errors sent to
 * conSessionErrorListener, the screen stays open so the code can be entered again.
 */
package com.aldatix.main.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.android.volley.Response
import com.aldatix.R
import com.aldatix.base.BaseActivity
import com.aldatix.libraries.ui.components.inputs.EdfInputWithoutLabel
import com.aldatix.managers.ConnectionManager
import com.aldatix.managers.TranslationManager
import com.aldatix.shared.utils.Utils
import org.json.JSONObject

/**
 * Two-factor step of a login: takes the code for the server's challenge ("2FCResponseBody") and
 * hands the server's login answer back as "VerificationResponse", with "parseForResetPass" as given.
 */
class VerificationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        initializeRealm = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        // A missing extra throws at !!, and text that is not a JSON object throws JSONException,
        // both on creation. A challenge without challengeId only throws later, inside the click
        // handler.
        val challenge = JSONObject(intent.getStringExtra("2FCResponseBody")!!)
        val edtCode = findViewById<EdfInputWithoutLabel>(R.id.edtCode)
        edtCode.hint = TranslationManager.translate("VerificationCode")
        val btnVerify = findViewById<Button>(R.id.btnVerify)
        TranslationManager.translateButton(btnVerify)
        btnVerify.setOnClickListener {
            if (checkNetwork()) {
                val body = JSONObject().put("challengeId", challenge.getString("challengeId")).put("code", edtCode.text.trim())
                ConnectionManager.post("Accounts/verifyTwoFactor", body, Response.Listener<JSONObject> { response ->
                    if (newCheckResponse(response)) {
                        val result = Intent().putExtra("VerificationResponse", response.toString())
                        // The flag is copied from the incoming intent, false when absent, so the
                        // caller gets back the value it sent.
                        setResult(RESULT_OK, result.putExtra("parseForResetPass", intent.getBooleanExtra("parseForResetPass", false)))
                        finish()
                    }
                }, conSessionErrorListener)
            }
        }
    }

    override fun showNotification(message: String?) {
        Utils.saveToGlobals("openAfterNotification", 2)
        Utils.saveToGlobals("notificationMessage", "" + message)
    }
}
