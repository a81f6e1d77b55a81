/*
 * Lets the user choose a new password, typed twice, and posts it together with the "oldPass" extra
 * to Accounts/changePassword. The screen finishes with RESULT_OK once the response passes
 * newCheckResponse. Empty or mismatched input shows a translated toast and sends nothing, and no
 * request is made when checkNetwork fails.
 */
package com.aldatix.start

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
 * Gives the signed-in user a new password: on a first login the current one comes as "oldPass",
 * after a password reset there is none. RESULT_OK once the server has taken it.
 */
class ChangePasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        initializeRealm = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        val edtNewPassword = findViewById<EdfInputWithoutLabel>(R.id.edtNewPassword)
        val edtPasswordAgain = findViewById<EdfInputWithoutLabel>(R.id.edtPasswordAgain)
        edtNewPassword.hint = TranslationManager.translate("PasswordNew")
        edtPasswordAgain.hint = TranslationManager.translate("PasswordAgain")
        val btnChangePassword = findViewById<Button>(R.id.btnChangePassword)
        TranslationManager.translateButton(btnChangePassword)
        btnChangePassword.setOnClickListener {
            // Trimmed, so input of only spaces counts as empty and surrounding spaces are never
            // part of the password sent.
            val newPassword = edtNewPassword.text.trim()
            if (newPassword.isEmpty()) {
                _dialogManager?.showToast(TranslationManager.translate("PasswordCannotBeEmpty"), TranslationManager.translate("Close"), true, true)
            } else if (newPassword != edtPasswordAgain.text.trim()) {
                _dialogManager?.showToast(TranslationManager.translate("NewPasswordsDoesNotMatch"), TranslationManager.translate("Close"), true, true)
            } else if (checkNetwork()) {
                // Without the "oldPass" extra the value is null, and JSONObject.put with a null
                // value removes the key, so oldPassword is then left out of the body.
                val body = JSONObject().put("oldPassword", intent.getStringExtra("oldPass")).put("newPassword", newPassword)
                ConnectionManager.post("Accounts/changePassword", body, Response.Listener<JSONObject> { response ->
                    if (newCheckResponse(response)) {
                        setResult(RESULT_OK)
                        finish()
                    }
                }, conSessionErrorListener)
            }
        }
    }

    override fun showNotification(message: String?) {
        // Notifications are not shown on this screen but stored in globals. The "" + message
        // concatenation turns a null message into the text "null".
        Utils.saveToGlobals("openAfterNotification", 2)
        Utils.saveToGlobals("notificationMessage", "" + message)
    }
}
