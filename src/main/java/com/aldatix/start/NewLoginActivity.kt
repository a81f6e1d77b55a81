/*
 * Runs the sign-in screen and the steps after it up to the main screen. On creation it reads the
 * launch flags, restores the branch, language and remembered credentials, and may start a login by
 * itself. A login posts the form to the server. A reply with a two-factor challenge goes to the
 * verification screen, whose result comes back to the same parser; a reply with login info is
 * stored, then leads to a password change or to fetching the customer. Fetching the customer
 * replaces the stored customer in Realm and starts the sync screen, whose success opens the main
 * screen. On each failure path setUIElementsToLoadingState(false) brings the form back.
 */
package com.aldatix.start

import app.basket.price.PriceCalculator
import utils.IconTintHelper
import ui.SortType
import databinding.NewLoginBinding
import com.aldatix.shared.utils.SessionHelper
import com.aldatix.shared.utils.LocaleManager

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.android.volley.VolleyError
import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.base.BaseActivity
import com.aldatix.libraries.ui.components.inputs.EdfInputWithoutLabel
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.main.activity.MainActivity
import com.aldatix.main.activity.SyncActivity
import com.aldatix.main.activity.VerificationActivity
import com.aldatix.managers.ConnectionManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Customer
import com.aldatix.models.ListData
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.views.TranslatableTextView
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

import io.realm.Realm

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class NewLoginActivity : BaseActivity() {
    /**
     * Assigned in onCreate before any of the view getters below are read. Each getter goes through
     * binding on every call, so reading one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: NewLoginBinding
    private val edtUsername: EdfInputWithoutLabel
        get() = binding.edtUsername
    private val edtPassword: EdfInputWithoutLabel
        get() = binding.edtPassword
    private val btnLogin: Button
        get() = binding.btnLogin
    private val tvLanguageName: AppCompatTextView
        get() = binding.tvLanguageName
    private val btnChangeLanguage: LinearLayout
        get() = binding.btnChangeLanguage
    private val tvRememberMe: AppCompatTextView
        get() = binding.tvRememberMe
    private val chkRememberMe: SwitchCompat
        get() = binding.chkRememberMe
    private val btnChangeLocation: AppCompatTextView
        get() = binding.btnChangeLocation
    private val btnGoResetPassword: TranslatableTextView
        get() = binding.btnGoResetPassword
    /**
     * Filled in prepareDeclarations from the supportedLanguages string array, and used as the
     * choices in the language dialog.
     */
    private lateinit var languages: ArrayList<ListData>
    private lateinit var supportedLanguages: Array<String>
    /**
     * Loaded from globals in prepareDeclarations. Both must be non-empty for the automatic login
     * there to run.
     */
    var rememberedUsername = ""
    var rememberedPassword = ""
    /**
     * Its code goes out as "language" in the login body and its name is shown in tvLanguageName.
     * It is replaced when a language is picked in the dialog.
     */
    private lateinit var selectedLang: ListData
    private lateinit var supportedBranches: Array<String>
    private lateinit var branches: ArrayList<ListData>
    /**
     * ListData("", "") marks that no branch is chosen yet. prepareUI reads its name, so it must be
     * set before prepareLocale runs.
     */
    private lateinit var selectedBranch: ListData
    /**
     * Both come from intent extras. Either one clears the session data. unauthorized also shows
     * the session-ended dialog, and logout stops the automatic login.
     */
    private var unauthorized = false
    private var logout = false
    /**
     * The trimmed field values taken when login() runs. They are written to globals after a
     * login-info reply when remember-me is on.
     */
    private var username = ""
    private var password = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the value is already in place when BaseActivity's onCreate
        // runs.
        initializeRealm = false
        super.onCreate(savedInstanceState)
        binding = NewLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        IconTintHelper.applyWindowStyle(window)
        unauthorized = intent.getBooleanExtra("UNAUTHORIZED", false)
        logout = intent.getBooleanExtra("LOGOUT", false)
        // A failure to start the analytics and crash reporting only shows a general error toast;
        // the screen carries on.
        try {
            AppCenter.start(
                application, "<APP_CENTER_SECRET>",
                Analytics::class.java, Crashes::class.java
            )
        } catch (e: Exception) {
            _dialogManager?.showToast(TranslationManager.translate("GeneralError"), TranslationManager.translate("OK"))
        }
        // When launched from a notification, the same two globals that showNotification writes are
        // stored here.
        if (intent.hasExtra("openAfterNotification")) {
            Utils.saveToGlobals("openAfterNotification", 2)
            Utils.saveToGlobals("notificationMessage", intent.getStringExtra("notificationMessage"))
        }
        // Clears the stored session and makes sure the form, not the progress bar, is visible.
        if (unauthorized || logout) {
            Utils.clearSessionData()
            setUIElementsToLoadingState(false)
        }
        supportedBranches = resources.getStringArray(R.array.supportedBranches)
        branches = Utils.convertStringArrayToListArray(supportedBranches)
        // With one supported branch there is nothing to choose, so the change-location link is
        // hidden.
        if (branches.size == 1) {
            binding.btnChangeLocation.visibility = View.GONE
        } else {
            binding.btnChangeLocation.visibility = View.VISIBLE
        }
        // Must run before prepareLocale, because prepareUI reads selectedLang, which this sets. It
        // can also call login() at once. login() reads Utils.getAppCode() at that moment, before
        // the branch loop below calls Utils.setAppCode.
        prepareDeclarations()
        var appCode = Utils.getFromGlobals("_BranchCode", "")
        // With a single branch its code becomes the default. Example: one entry with code X and no
        // stored value gives appCode X, which matches below, is saved, and no branch dialog opens.
        if (supportedBranches.size == 1) {
            appCode = Utils.getFromGlobals("_BranchCode", branches[0].code)
        }
        if (appCode == null || appCode.isEmpty()) {
            selectedBranch = ListData("", "")
        } else {
            for (data in branches) {
                // The first branch whose code equals the stored one exactly is taken. It is
                // written back to globals and becomes the app code.
                if (data.code!!.contentEquals(appCode)) {
                    selectedBranch = data
                    Utils.saveToGlobals("_BranchCode", data.code)
                    Utils.setAppCode(data.code)
                    break
                }
            }
            // A stored code that no supported branch has any more is asked for again, as a
            // missing one is.
            if (!::selectedBranch.isInitialized) {
                appCode = ""
                selectedBranch = ListData("", "")
            }
        }
        // Applies the language and builds the texts. prepareUI also writes the title from
        // selectedBranch, which is set in every path above.
        prepareLocale()
        // With no usable branch the chooser opens after the texts are in place, so its title is
        // already translated.
        if (appCode == null || appCode.isEmpty()) {
            changeLocation()
        }
        // Listeners are attached last, so filling the remembered credentials earlier does not fire
        // the text watchers. prepareDeclarations sets the login button state itself for that
        // reason.
        prepareListeners()
    }

    private fun prepareLocale() {
        // The language comes from the selectedLanguage global, default "DE". It is lower-cased to
        // build the Locale: "DE" becomes Locale("de").
        val language = Utils.getFromGlobals("selectedLanguage", "DE")
        val res = resources
        val dm = res.displayMetrics
        val conf = res.configuration
        val locale = Locale(language!!.lowercase(Locale.ROOT))
        conf.setLocale(locale)
        // Applies the locale to this activity's resources, then to LocaleManager and the process
        // default, and then refreshes number formats so they follow it.
        res.updateConfiguration(conf, dm)
        LocaleManager.setLocale(locale)
        Locale.setDefault(locale)
        Utils.updateNumberFormats()

        // Translations are reloaded before prepareUI, so every translate call there returns text
        // in the new language. This path also runs again after each language pick.
        TranslationManager.getOrCreateInstance().loadTranslations()
        prepareUI()
    }

    @SuppressLint("SetTextI18n", "ResourceType")
    private fun prepareUI() {
        // Gives the two inner edit texts fixed numeric ids. The ResourceType lint check is
        // suppressed on this method for these literals.
        edtUsername.editText.id = 1
        edtPassword.editText.id = 2
        binding.tvWelcome.text = TranslationManager.translate("Welcome")
        tvLanguageName.text = selectedLang.name
        val locale = EdafApplication.locale
        // Button labels are upper-cased with EdafApplication.locale rather than the default
        // locale.
        btnLogin.text = TranslationManager.translate("Login").uppercase(locale)
        edtUsername.editText.hint = TranslationManager.translate("Username")
        edtPassword.editText.hint = TranslationManager.translate("Password")
        tvRememberMe.text = TranslationManager.translate("RememberUserNameAndPass")
        btnChangeLocation.text = TranslationManager.translate("ChangeBranch").uppercase(locale)
        btnGoResetPassword.text = TranslationManager.translate("ForgotPassword").uppercase(locale)
        val tvSpannable = SpannableString(tvLanguageName.text)
        tvSpannable.setSpan(UnderlineSpan(), 0, tvLanguageName.text.length, 0)
        tvLanguageName.text = IconTintHelper.formatText(tvLanguageName.text.toString())
        // The change-location label is underlined over its full length.
        val cSpannable = SpannableString(btnChangeLocation.text)
        cSpannable.setSpan(UnderlineSpan(), 0, btnChangeLocation.text.length, 0)
        btnChangeLocation.text = cSpannable
        // One branch gives a generic title. Otherwise the title names the chosen branch, which is
        // empty while none is chosen.
        if (branches.size == 1) {
            binding.tvLoginTitle.text = TranslationManager.translate("LoginToYourAccount")
        } else {
            setSelectedBranchText(selectedBranch.name!!)
        }
    }

    /**
     * Opens a radio list of branches with selectedBranch preselected. OK stores the code in
     * globals and as the app code, replaces selectedBranch and rewrites the title. Cancel leaves
     * all of these unchanged.
     */
    private fun changeLocation() {
        _dialogManager?.showSelectionRadioDialog(TranslationManager.translate("PleaseChooseABranch"), branches, selectedBranch, object : DialogManager.SelectionHandlers {
            override fun onOk(selectedItem: SortType?, view: View) {
                super.onOk(selectedItem, view)
                Utils.saveToGlobals("_BranchCode", selectedItem!!.selectionCode)
                Utils.setAppCode(selectedItem.selectionCode)
                selectedBranch = ListData(selectedItem.selectionName, selectedItem.selectionCode)
                setSelectedBranchText(selectedItem.selectionName!!)
            }

            override fun onCancel(view: View?) {
                super.onCancel(view)
            }

            override fun onSearchTextChanged(text: String?) {
                super.onSearchTextChanged(text)
            }
        }, false, false, true)
    }

    /**
     * Result of the verification screen. On OK the returned reply is parsed again with the
     * parseForResetPass flag that went out with the challenge, so a login-info reply continues the
     * same flow. Invalid JSON or a missing extra shows an error and the form. Any other result
     * code just shows the form.
     */
    private val verificationAr = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            if (result.data!!.hasExtra("VerificationResponse")) {
                val resData = result.data!!.extras!!.getString("VerificationResponse")
                val parseForResetPass = result.data!!.extras!!.getBoolean("parseForResetPass")
                if (resData != null) {
                    try {
                        val json = JSONObject(resData)
                        parseJsonResponseForLogin(json, parseForResetPass)
                    } catch (e: JSONException) {
                        showGeneralErrorMessage(null)
                        setUIElementsToLoadingState(false)
                    }
                }
            } else {
                showGeneralErrorMessage(null)
                setUIElementsToLoadingState(false)
            }
        } else {
            setUIElementsToLoadingState(false)
        }
    }
    /**
     * Result of the reset-password screen. The returned reply is parsed with parseForResetPass =
     * true, so a login-info reply leads to the change-password screen rather than to fetching the
     * customer.
     */
    private val resetPasswordAr = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            val resData = result.data?.extras?.getString("CheckUserResponse")
            if (resData != null) {
                parseJsonResponseForLogin(JSONObject(resData), true)
            } else {
                showGeneralErrorMessage(null)
                setUIElementsToLoadingState(false)
            }
        } else {
            setUIElementsToLoadingState(false)
        }
    }
    /**
     * A finished password change continues exactly as a normal login does, by fetching the
     * customer.
     */
    private val changePasswordAr = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            connectCustomerByID()
        } else {
            setUIElementsToLoadingState(false)
        }
    }
    /**
     * Sync success opens the main screen. This screen is not finished here, so it stays on the
     * back stack.
     */
    private val startSyncAr = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            startActivity(Intent(this@NewLoginActivity, MainActivity::class.java))
        } else {
            setUIElementsToLoadingState(false)
        }
    }

    /**
     * Does nothing when checkNetwork() is false. It needs an app code; without one a toast asks
     * for a branch and no request is made.
     */
    private fun login() {
        if (checkNetwork()) {
            if (!Utils.getAppCode().isNullOrEmpty()) {
                username = edtUsername.getText().trim()
                password = edtPassword.getText().trim()
                val loginData = JSONObject()
                try {
                    loginData.put("username", username)
                    loginData.put("password", password)
                    loginData.put("language", selectedLang.code)
                    loginData.put("appCode", Utils.getAppCode())
                    val versionName = Utils.getVersionName()
                    // Only the version name from its second character on is sent. Example: a name
                    // "v1.2" goes out as "1.2".
                    loginData.put("version", versionName.substring(1))
                    loginData.put("clientType", "ANDROIDPHONE")
                    loginData.put("clientModel", Utils.deviceManufacturerAndModel)
                } catch (ignored: JSONException) {
                }
                // Hides the form and shows the progress bar while the request is open. Both
                // listeners restore the form first thing.
                setUIElementsToLoadingState(true)
                // Files for the session go under a folder named after the app code inside the
                // app's files directory, for example filesDir/X.
                Utils.setFolderPath("" + this.filesDir.absolutePath + "/" + Utils.getAppCode())
                val url = "Accounts/login"
                ConnectionManager.post(url, loginData, Response.Listener<JSONObject> { response: JSONObject ->
                    setUIElementsToLoadingState(false)
                    // When newCheckResponse rejects the reply, nothing more happens here and the
                    // form is already visible again.
                    if (newCheckResponse(response)) {
                        try {
                            val data = response.getJSONObject("responseBody")
                            // An update offer is shown before the login goes on. OK opens the
                            // download URL in a viewer and does not continue the login. Cancel
                            // closes this screen when the update is mandatory; otherwise the login
                            // goes on.
                            if (data.has("availableUpdate")) {
                                val availableUpdate = data.getJSONObject("availableUpdate")
                                val title = availableUpdate.getString("title")
                                val body = availableUpdate.getString("description")
                                val isMandatory = availableUpdate.getBoolean("mandatory")
                                val downloadUrl = availableUpdate.getString("url")
                                _dialogManager?.showMessageDialog(title, body, null, true, true,
                                    object : DialogManager.DialogHandlers {
                                        override fun onCancel() {
                                            if (isMandatory) {
                                                finish()
                                            } else {
                                                super.onCancel()
                                                parseJsonResponseForLogin(response)
                                            }
                                        }

                                        override fun onOk() {
                                            super.onOk()
                                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                                        }
                                    })
                            } else {
                                parseJsonResponseForLogin(response)
                            }
                        }catch (e: Exception){
                            showGeneralErrorMessage(null)
                        }
                    }
                }, Response.ErrorListener { error: VolleyError? ->
                    setUIElementsToLoadingState(false)
                    // Shows Volley's localized message when it has one, and the general error text
                    // otherwise.
                    if (error != null && error.localizedMessage != null) {
                        showGeneralErrorMessage(error.localizedMessage)
                    } else {
                        showGeneralErrorMessage(null)
                    }
                })
            } else {
                _dialogManager?.showToast(TranslationManager.translate("PleaseChooseABranch"), TranslationManager.translate("Close"), false, true)
            }
        }
    }

    /**
     * Handles a reply that has a responseBody. A twoFactorChallenge goes to the verification
     * screen. loginInfo is stored and the flow moves on. A body with neither key does nothing. Any
     * exception, such as a missing field, shows the general error.
     */
    private fun parseJsonResponseForLogin(response: JSONObject, parseForResetPass: Boolean = false) {
        try {
            val responseBody = response.getJSONObject("responseBody")
            if (responseBody.has("twoFactorChallenge")) {
                val challenge = responseBody.getJSONObject("twoFactorChallenge")
                val verificationIntent = Intent(this@NewLoginActivity, VerificationActivity::class.java)
                verificationIntent.putExtra("2FCResponseBody", challenge.toString())
                verificationIntent.putExtra("parseForResetPass", parseForResetPass)
                verificationAr.launch(verificationIntent)
            } else if (responseBody.has("loginInfo")) {
                val loginInfo = responseBody.getJSONObject("loginInfo")
                val accessToken = loginInfo.getString("accessToken")
                val appSetting = loginInfo.getJSONObject("appSettings")
                // Token, app settings and app code are stored in globals; the cached setting is
                // cleared before the new settings string is saved.
                Utils.setAppSetting(null)
                Utils.saveToGlobals("appSetting", appSetting.toString())
                Utils.saveToGlobals("accessToken", accessToken)
                Utils.saveToGlobals("appCode", Utils.getAppCode())
                val currentUser = loginInfo.getString("me")
                val user = Utils.parseAndSetUserFromJson(currentUser)
                // The token is given to ConnectionManager here, before connectCustomerByID makes
                // its request.
                ConnectionManager.setAccessToken(accessToken)
                EdafApplication.settings.saveString("realmUserId", user?.id)
                // The user id is stored both in the app settings and in SessionHelper. The !!
                // throws when parsing gave no user, and the catch below turns that into the
                // general error.
                SessionHelper.setUserId(user?.id!!)
                // In the reset-password flow the change-password screen opens without an old
                // password, and the remember-me values are left as they are.
                if (!parseForResetPass) {
                    // On a first login the current password text, untrimmed, goes to the
                    // change-password screen as oldPass.
                    if (user!!.isFirstLogin!!) {
                        showChangePasswordScreen(edtPassword.getText())
                    } else {
                        connectCustomerByID()
                    }
                    // The next screen is already launched. The credentials from the submitted form
                    // are then kept only when remember-me is on; otherwise the fields and the
                    // stored values are cleared.
                    if (chkRememberMe.isChecked) {
                        Utils.saveToGlobals("rememberMe", "true")
                        Utils.saveToGlobals("userName", username)
                        Utils.saveToGlobals("password", password)
                    } else {
                        edtPassword.setText("")
                        edtUsername.setText("")
                        Utils.saveToGlobals("rememberMe", "false")
                        Utils.saveToGlobals("userName", "")
                        Utils.saveToGlobals("password", "")
                    }
                } else {
                    resetPassword()
                }
            }
        } catch (e: Exception) {
            showGeneralErrorMessage(null)
        }
    }

    /**
     * Fetches the logged-in user's customer with a GET to customers/<user code>. It needs the user
     * that parseJsonResponseForLogin stored through Utils. On success it stores the customer and
     * launches the sync screen.
     */
    private fun connectCustomerByID() {
        setUIElementsToLoadingState(true)
        ConnectionManager.get("customers/" + Utils.getUser()?.code, Response.Listener { response: JSONObject ->
            if (newCheckResponse(response)) {
                try {
                    val customerJson = response.getJSONObject("responseBody")
                    // The writing instance is closed; the reading one below stays open, as the
                    // customer it returns is kept by PriceCalculator.
                    Realm.getDefaultInstance().use {
                        // Deletes every stored Customer and creates one from the JSON in one
                        // transaction, so findFirst below returns this customer.
                        it.executeTransaction { realm: Realm ->
                            realm.delete(Customer::class.java)
                            realm.createOrUpdateObjectFromJson(Customer::class.java, customerJson)
                        }
                    }
                    val customer = Realm.getDefaultInstance().where(Customer::class.java).findFirst()
                    val customerID = Utils.customerIdFromSP
                    // The last sync date is reset when the customer differs from the id saved
                    // before in shared preferences. The new id is then saved.
                    if (customer != null && customerID != customer.id) {
                        resetLastSyncDate()
                    }
                    Utils.setCustomerIdToSP(customer)
                    val syncIntent = Intent(this@NewLoginActivity, SyncActivity::class.java)
                    PriceCalculator.getInstance().setCustomer(customer)
                    startSyncAr.launch(syncIntent)
                } catch (e: Exception) {
                    showGeneralErrorMessage(null)
                    setUIElementsToLoadingState(false)
                }
            } else {
                // A refused fetch shows the server's message and the form again, so the rep can retry.
                setUIElementsToLoadingState(false)
            }
        }, Response.ErrorListener { error ->
            setUIElementsToLoadingState(false)
            // The form is shown again, then the error goes to BaseActivity's session error
            // listener.
            conSessionErrorListener.onErrorResponse(error)
        })
    }

    /**
     * Used in the reset-password flow. Unlike showChangePasswordScreen it passes no oldPass. Both
     * send their results to changePasswordAr.
     */
    private fun resetPassword() {
        Intent(this, ChangePasswordActivity::class.java).also {
            changePasswordAr.launch(it)
        }
    }

    private fun showChangePasswordScreen(oldPass: String?) {
        Intent(this, ChangePasswordActivity::class.java).also {
            it.putExtra("oldPass", oldPass)
            changePasswordAr.launch(it)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun prepareDeclarations() {
        binding.tvVersion.text = "v5.6.2 (549)"
        supportedLanguages = resources.getStringArray(R.array.supportedLanguages)
        languages = Utils.convertStringArrayToListArray(supportedLanguages)
        // Uses EdafApplication.languageCode, or the device language when that is empty, and takes
        // the first supported entry whose code matches. With no match the first supported language
        // is used. Example: a device code missing from the list gives languages[0]. The locale
        // applied later comes from the selectedLanguage global, which in this file only the
        // language dialog writes.
        var lang = EdafApplication.languageCode
        if (lang == "") {
            lang = TranslationManager.getDeviceLanguageCode()
            EdafApplication.languageCode = TranslationManager.getDeviceLanguageCode()
        }
        for (data in languages) {
            if (data.code.contentEquals(lang)) {
                selectedLang = data
                EdafApplication.languageCode = data.code
                break
            }
        }
        if (!::selectedLang.isInitialized) {
            selectedLang = languages[0]
            EdafApplication.languageCode = languages[0].code
        }
        rememberedUsername = Utils.getFromGlobals("userName", "")!!
        rememberedPassword = Utils.getFromGlobals("password", "")!!
        // A missing rememberMe value counts as on. The remembered values fill only fields that are
        // still blank.
        if (Utils.getFromGlobals("rememberMe", "true") == "true") {
            if (edtUsername.text.trim() == "") {
                edtUsername.editText.setText(rememberedUsername)
            }
            if (edtPassword.text.trim() == "") {
                edtPassword.editText.setText(rememberedPassword)
            }
            chkRememberMe.isChecked = true
        } else {
            chkRememberMe.isChecked = false
        }
        // Set here directly because the text watchers are not attached yet.
        btnLogin.isEnabled = edtUsername.getText().trim() != "" && edtPassword.getText().trim() != ""
        // Turning the switch off clears the stored credentials at once. Turning it on only stores
        // the flag; the credentials are saved at the next successful login.
        chkRememberMe.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            if (!isChecked) {
                Utils.saveToGlobals("userName", "")
                Utils.saveToGlobals("password", "")
            }
            Utils.saveToGlobals("rememberMe", isChecked.toString())
        }
        // After a session end, OK retries the login when credentials are remembered. A plain
        // launch logs in at once under the same condition, and a logout never does. login() reads
        // the text fields, which were filled from the remembered values above when blank.
        if (unauthorized) {
            _dialogManager?.showMessageDialog(TranslationManager.translate("Error"), TranslationManager.translate("SessionEndedPleaseLogin"), TranslationManager.translate("OK"), true, true,
                object : DialogManager.DialogHandlers {
                    override fun onCancel() {
                        super.onCancel()
                    }

                    override fun onOk() {
                        super.onCancel()
                        if (rememberedPassword != "" && rememberedUsername != "") {
                            login()
                        }
                    }
                })
        } else if (!logout) {
            if (rememberedPassword != "" && rememberedUsername != "") {
                login()
            }
        }
    }

    private fun prepareListeners() {
        edtUsername.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The button is enabled only when both fields hold non-blank text after trimming.
            // Example: a username of "  " disables it.
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.trim().length > 0) {
                        val text = edtPassword.editText.text
                        if (text?.trim().toString().length > 0) {
                            btnLogin.isEnabled = true
                        }
                    } else {
                        btnLogin.isEnabled = false
                    }
                }
            }
        })
        edtPassword.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.trim().length > 0) {
                        val text = edtUsername.editText.text
                        if (text?.trim().toString().length > 0) {
                            btnLogin.isEnabled = true
                        }
                    } else {
                        btnLogin.isEnabled = false
                    }
                }
            }
        })
        btnChangeLanguage.setOnClickListener {
            // A pick stores the selectedLanguage global and replaces selectedLang. It then reruns
            // prepareLocale, which reloads the translations and rewrites every label.
            _dialogManager?.showSelectionRadioDialog(TranslationManager.translate("ChangeLanguage"), languages, selectedLang, object : DialogManager.SelectionHandlers {
                override fun onOk(selectedItem: SortType?, view: View) {
                    super.onOk(selectedItem, view)
                    Utils.saveToGlobals("selectedLanguage", selectedItem!!.selectionCode)
                    selectedLang = ListData(selectedItem.selectionName, selectedItem.selectionCode)
                    prepareLocale()
                }

                override fun onCancel(view: View?) {
                    super.onCancel(view)
                }

                override fun onSearchTextChanged(text: String?) {
                    super.onSearchTextChanged(text)
                }
            })
        }
        btnLogin.setOnClickListener { login() }
        btnChangeLocation.setOnClickListener { changeLocation() }
        // The reset-password result comes back through resetPasswordAr.
        btnGoResetPassword.setOnClickListener {
            Intent(this, ResetPasswordActivity::class.java).also {
                resetPasswordAr.launch(it)
            }
        }
    }

    /**
     * While this screen is open, a notification is not shown; only the same two globals written in
     * onCreate are stored.
     */
    override fun showNotification(notificationMessage: String?) {
        Utils.saveToGlobals("openAfterNotification", 2)
        Utils.saveToGlobals("notificationMessage", "" + notificationMessage)
    }

    private fun setSelectedBranchText(branch: String) {
        // Puts the branch name in place of "%s" in the translated template and styles the name's
        // range. Example: template "Log in to %s" with branch "North" gives indexOf 10, so the
        // span runs from 10 to 15 and covers "North".
        val cSpannable = SpannableString(TranslationManager.translate("LoginToLocationWithYourAccount").replace("%s", branch))
        val index1 = TranslationManager.translate("LoginToLocationWithYourAccount").indexOf("%s")
        val index2 = TranslationManager.translate("LoginToLocationWithYourAccount").indexOf("%s") + branch.length
        cSpannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.montreal_blue_darker)), index1, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        cSpannable.setSpan(StyleSpan(Typeface.BOLD), index1, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        cSpannable.setSpan(TextAppearanceSpan(this, R.style.TextAppearance_MontrealBase_SemiBold), index1, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.tvLoginTitle.text = cSpannable
    }

    /**
     * loading hides the form and shows the progress bar; false does the reverse.
     */
    private fun setUIElementsToLoadingState(loading: Boolean) {
        val visibility = if (!loading) View.VISIBLE else View.GONE
        binding.btnLogin.visibility = visibility
        binding.edtUsername.visibility = visibility
        binding.edtPassword.visibility = visibility
        binding.viewSeparator.visibility = visibility
        binding.btnGoResetPassword.visibility = visibility
        // onCreate can call this before branches is assigned, hence the check. The change-location
        // link shows only with more than one branch and when not loading.
        if (this::branches.isInitialized) {
            this.binding.btnChangeLocation.visibility = if ((branches.size != 1) && !loading) View.VISIBLE else View.GONE
        }
        binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
    }
}
