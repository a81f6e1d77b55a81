/*
 * Base activity for the app's screens: it pins display density and font scale, sets the locale and
 * orientation, and gives subclasses Realm access, dialog and toast managers, and shared handling
 * of server responses and session errors. `onCreate` sets this up in a fixed order, with
 * `limitFontScale` and Realm assignment before `super.onCreate` and the managers after it.
 * `onStart`, `onResume` and `onPause` refresh the dialog manager and register or unregister the
 * notification receiver as the screen comes and goes. `basketAnimation` copies a product image
 * into `animationLayer` and flies it between the tapped image and the basket. The flight's end
 * points are kept in arrays on the companion object, so every instance shares them.
 */
package com.aldatix.base

import analytics.ViewLifecycleLogger
import analytics.ViewLifecycleLogger.ViewLifecycleEvent
import helpers.FragmentLocator
import helpers.NetworkUtils
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.android.volley.Response
import com.android.volley.VolleyError
import com.aldatix.EdafApplication
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.libraries.ui.managers.ToastManager
import com.aldatix.libraries.ui.managers.ToastManager.ToastListener
import com.aldatix.main.activity.SyncActivity
import com.aldatix.managers.TranslationManager
import com.aldatix.models.LastPrice
import com.aldatix.models.SyncStatus
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.views.components.EdfBottomNavigationView
import com.aldatix.start.NewLoginActivity
import io.realm.Realm
import java.util.Locale
import org.json.JSONObject

abstract class BaseActivity : AppCompatActivity() {

    var rootView: View? = null
    var animationLayer: FrameLayout? = null
    /**
     * Hands Volley errors to `handleSessionError` with this activity, so a request built by a
     * subclass can pass this listener to get the shared offline and 401 handling.
     */
    var conSessionErrorListener: Response.ErrorListener = Response.ErrorListener { volleyError ->
        handleSessionError(this, volleyError)
    }
    /**
     * Replaced by a new manager in every `onStart`; most helpers in this class show their dialogs
     * and toasts through this field.
     */
    open var _dialogManager: DialogManager? = null
    /**
     * Created only once, in `onCreate`; `hideDialog` and `onDestroy` use this one, not
     * `_dialogManager`.
     */
    var dialogManager: DialogManager? = null

    protected var utils: Utils = Utils()
    var basketLayout: View? = null

    companion object {
        const val CONNECTION_ERROR = "CONNECTION_ERROR"
        /**
         * These arrays live on the companion object, so all activities share them. Each
         * `basketAnimation` call overwrites them with fresh screen coordinates.
         */
        private var startLocation = IntArray(2)
        private var targetLocation = IntArray(2)
        /**
         * Returns the live shared array, not a copy, so it holds the basket position from the most
         * recent `basketAnimation` call.
         */
        fun getTargetLocation(): IntArray {
            return targetLocation
        }

        /**
         * With no network it shows the offline toast and ignores the error. Otherwise only HTTP
         * 401 does anything: it opens the login screen with `UNAUTHORIZED` set and clears the
         * task, so the user cannot go back to an authenticated screen. Any other status code, or a
         * missing response, is dropped without a message.
         */
        private fun handleSessionError(activity: BaseActivity, volleyError: VolleyError?) {
            if (!NetworkUtils.isNetworkAvailable(activity.applicationContext)) {
                activity._dialogManager!!.showToast(
                        TranslationManager.translate("NotConnectedToInternetError"), TranslationManager.translate("OK"), true, true
                )
            } else {
                try {
                    if (volleyError?.networkResponse?.statusCode == 401) {
                        val i = Intent(activity, NewLoginActivity::class.java)
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        i.putExtra("UNAUTHORIZED", true)
                        activity.startActivity(i)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * The tag marks the view for removal; `removeMarkedViews` then takes out every child of
         * the layer that carries this tag.
         */
        private fun removeAnimatedView(view: ImageView, activity: BaseActivity) {
            view.tag = "Remove"
            activity.removeMarkedViews()
        }

        /**
         * Deletes all cached `LastPrice` rows and zeroes the dates and page on every `SyncStatus`
         * row. Realm only allows these writes inside a transaction, so callers must already be in
         * one, as `resetLastSyncDate` is.
         */
        private fun resetSyncStatus(realm: Realm) {
            realm.where(LastPrice::class.java).findAll().deleteAllFromRealm()
            val res = realm.where(SyncStatus::class.java).findAll()
            res.setLong("completedDate", 0L)
            res.setLong("startDate", 0L)
            res.setInt("page", 0)
        }

        private fun showToastNotification(activity: BaseActivity, message: String) {
            // Hides any open dialog first, so the toast is not shown on top of it. Tapping the
            // toast's action goes to `NotificationToastListener`.
            activity._dialogManager!!.hide()
            activity._toastManager!!.showToast(
                    "" + message,
                    TranslationManager.translate("Close"),
                    true,
                    true,
                    NotificationToastListener(activity)
            )
        }
    }

    abstract fun showNotification(message: String?)
    private var pageName = ""

    var topOffset = 0

    /**
     * Registered in `onResume` and unregistered in `onPause`, so only the visible activity reacts
     * to `NotificationReceived` broadcasts and passes their `message` extra to `showNotification`.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val message = intent.getStringExtra("message")
            showNotification(message)
        }
    }
    var navView: EdfBottomNavigationView? = null

    /**
     * From API 24 on, if the current density differs from the device's stable density, a new
     * configuration context is built. A higher density is clamped down: for example 480 dpi on a
     * device whose stable value is 420 becomes 420. A lower one is kept. On phones, screenLayout
     * is also replaced with the normal size class.
     */
    override fun attachBaseContext(baseContext: Context) {
        var context: Context = baseContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val displayMetrics: DisplayMetrics = baseContext.resources.getDisplayMetrics()
            if (displayMetrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                val configuration: Configuration = baseContext.resources.getConfiguration()
                if (displayMetrics.densityDpi > DisplayMetrics.DENSITY_DEVICE_STABLE) {
                    configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
                }
                if (!Utils.isTablet()) {
                    configuration.screenLayout = Configuration.SCREENLAYOUT_SIZE_NORMAL
                }
                context = baseContext.createConfigurationContext(configuration)
            }
        }
        super.attachBaseContext(context)
    }

    /**
     * Caps font scale at 1 and sets scaledDensity equal to density, so sp units render like dp.
     * For example, a system font scale of 1.3 renders text at 1.0. It also clamps a too-high
     * density, using the same rule as `attachBaseContext`.
     */
    private fun limitFontScale(configuration: Configuration) {
        val displayMetrics = resources.displayMetrics
        val windowManager: WindowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        if (configuration.fontScale > 1 || displayMetrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
            configuration.fontScale = 1f
            displayMetrics.scaledDensity = 1f * displayMetrics.density
            if (displayMetrics.densityDpi > DisplayMetrics.DENSITY_DEVICE_STABLE) {
                configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
            }
            this.baseContext.resources.updateConfiguration(configuration, displayMetrics)
        }
    }


    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Display and locale setup comes before `super.onCreate`, so the views inflated by
        // subclasses already use the adjusted configuration.
        val configuration: Configuration = resources.configuration
        limitFontScale(configuration)
        Locale.setDefault(EdafApplication.locale)
        Utils.updateNumberFormats()
        pageName = javaClass.simpleName
        // Subclasses can set `initializeRealm` to false to skip taking the application's Realm. On
        // restore, translations are then cached from a null Realm.
        if (initializeRealm) {
            realm = EdafApplication.realm
        }
        // Only after process or state restoration: the translation cache is rebuilt from Realm
        // before any subclass asks for text.
        if (savedInstanceState != null) {
            TranslationManager.cacheTranslations(realm)
        }
        super.onCreate(savedInstanceState)
        ViewLifecycleLogger.log(
                ViewLifecycleEvent.DidLoad,
                javaClass.simpleName
        )
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        dialogManager = DialogManager(this)
        _dialogManager = DialogManager(this)
        _toastManager = ToastManager(this)
        @SuppressLint("WrongConstant")
        val orientation = if (Utils.isTablet()) ActivityInfo.SCREEN_ORIENTATION_FULL_USER else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) ActivityInfo.SCREEN_ORIENTATION_FULL_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setRequestedOrientation(orientation)
        window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * The JVM getter is renamed so it does not clash with the explicit `getRealm()` below, which
     * has the same JVM signature.
     */
    @get:JvmName("realmOf")
    protected var realm: Realm? = null
    fun getRealm(): Realm? = realm
    protected var initializeRealm: Boolean = true
    var _toastManager: ToastManager? = null
        protected set

    override fun onDestroy() {
        super.onDestroy()
        Log.d("ACMEAPP", javaClass.simpleName + " : onDestroy")
        // The Realm is closed only when the activity is destroyed while not finishing, for example
        // on a configuration change.
        if (realm != null && !isFinishing) {
            realm!!.close()
        }
        if (dialogManager != null) {
            dialogManager!!.hide()
        }
    }

    override fun onResume() {
        super.onResume()
        ViewLifecycleLogger.log(
                ViewLifecycleEvent.DidAppear,
                javaClass.simpleName
        )
        val intentFilter = IntentFilter("NotificationReceived")
        // Not exported, so only broadcasts from this app reach the receiver. It must be balanced
        // by the `unregisterReceiver` in `onPause`.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        // Drops any basket animation still in flight, so leftover image copies are not shown when
        // the screen returns.
        animationLayer?.removeAllViews()
        unregisterReceiver(broadcastReceiver)
    }

    // update dialog manager context every time the app comes to foreground
    override fun onStart() {
        super.onStart()
        _dialogManager = DialogManager(this)
    }

    /**
     * Wraps `resetSyncStatus` in a transaction on the application Realm. If that Realm is null,
     * nothing happens.
     */
    protected fun resetLastSyncDate() {
        val realm = EdafApplication.realm
        realm?.executeTransaction{ transactionRealm ->
            resetSyncStatus(transactionRealm)
        }
    }

    /**
     * Returns false and shows the offline toast when there is no connection, so a caller can write
     * `if (!checkNetwork()) return` before making a request.
     */
    fun checkNetwork(): Boolean {
        // check if the user is connected to internet first
        return if (!NetworkUtils.isNetworkAvailable(this)) {
            _dialogManager!!.showToast(
                    TranslationManager.translate("NotConnectedToInternetError"),
                    TranslationManager.translate("Close"),
                    true,
                    true
            )
            false
        } else true
    }

    open fun clickBack(v: View?) {
        finish()
    }

    /**
     * Only the layout-id overload calls `initializeUIElements`, right after inflation, so
     * subclasses can look up their views there. The other `setContentView` overloads do not call
     * the hook.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        initializeUIElements()
    }

    open fun initializeUIElements() {}

    /**
     * A null error shows the translated `GeneralError` text; otherwise the given text appears in
     * the same error dialog.
     */
    protected fun showGeneralErrorMessage(error: String?) {
        if (error != null) {
            _dialogManager!!.showMessageDialog(
                    TranslationManager.translate("Error"),
                    error,
                    null,
                    false,
                    true,
                    null,
                    true
            )
        } else {
            _dialogManager!!.showMessageDialog(
                    TranslationManager.translate("Error"),
                    TranslationManager.translate("GeneralError"),
                    null,
                    false,
                    true,
                    null,
                    true
            )
        }
    }

    fun hideDialog(view: View?) {
        dialogManager!!.hide()
    }

    fun clickHideThis(view: View) {
        view.visibility = View.GONE
    }

    /**
     * Returns false when `success` is missing, since `getBoolean` throws and the catch keeps the
     * initial false. When `success` is false, an empty `message` is replaced by the translated
     * `GeneralError`. A missing `message` throws before the toast, so nothing is shown.
     */
    open fun checkResponse(response: JSONObject): Boolean? {
        var success = false
        try {
            success = response.getBoolean("success")
            if (!success)
            {
                var generalError = response.getString("message")
                if (generalError == "") {
                    generalError = TranslationManager.translate("GeneralError")
                }
                _dialogManager!!.showToast(
                        generalError,
                        TranslationManager.translate("OK"),
                        true,
                        true
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return success
    }

    /**
     * Posts to the UI thread, so a notification that arrives off the main thread can still show
     * its toast.
     */
    protected fun showToastForNotificationOnActivity(notificationMessage: String) {
        runOnUiThread { showToastNotification(this@BaseActivity, notificationMessage) }
    }

    /**
     * Subclasses receive the sync outcome in `onActivityResult` under the given requestCode.
     */
    fun startSyncCheck(requestCode: Int) {
        val intent = Intent(this, SyncActivity::class.java)
        startActivityForResult(intent, requestCode)
    }

    // closes the notification toast when its action is tapped
    private class NotificationToastListener internal constructor(private val activity: BaseActivity) : ToastListener {
        override fun onAction() {
            activity._toastManager!!.dismiss()
            activity.onBackPressedDispatcher
            Utils.saveToGlobals("openAfterNotification", 1)
        }

        override fun onDismiss() {}
    }

    ////////////////////////// ANIMATION TO BASKET ICON - S  /////////////////////////
    private fun animateToBasket(start: ImageView, addToBasket: Boolean, tx: Float, ty: Float) {
        // When adding, the copy starts at scale 0.1 and alpha 0.3 and grows back to full size and
        // opacity. When removing, it starts at its current size, which is full size for the fresh
        // copy made in `basketAnimation`, and shrinks to 0.1 on both axes while fading to 0.3.
        // Either way it moves to (tx, ty) in 800 ms.
        var scaleX = 0.1f
        var alpha = 0.3f
        val scaleY: Float
        if (addToBasket) {
            // start small and faded, then grow back to full size
            start.scaleX = 0.1f
            start.scaleY = 0.1f
            start.alpha = 0.3f
            scaleX = 1f
            scaleY = 1f
            alpha = 1f
        } else {
            scaleY = 0.1f
        }
        start.animate()
            .x(tx)
            .y(ty).scaleX(scaleX)
            .scaleY(scaleY)
            .alpha(alpha)
            .setDuration(800)
            .setStartDelay(0)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction { removeAnimatedView(start, this@BaseActivity) }
    }

    private fun removeMarkedViews() {
        // Walks the children from last to first, so removing one does not shift the indexes still
        // to be checked.
        for (i in animationLayer!!.childCount - 1 downTo 0) {
            if (animationLayer!!.getChildAt(i).getTag() === "Remove") {
                animationLayer!!.removeViewAt(i)
            }
        }
    }

    fun basketAnimation(targetImage: ImageView, addToBasket: Boolean) {
        val start: ImageView = ImageView(this)
        // Without an animation layer there is nowhere to draw the copy, so nothing happens.
        if (animationLayer == null) return
        targetImage.getLocationOnScreen(startLocation)
        basketLayout?.getLocationOnScreen(targetLocation)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        // The platform's `status_bar_height` dimension gives `topOffset`. If the resource is
        // missing, the value from an earlier call is kept.
        val statusBarResourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (statusBarResourceId > 0) {
            topOffset = this.resources.getDimensionPixelSize(statusBarResourceId)
        }
        val navigationController = FragmentLocator.findFragment(this)
        // When the located fragment's view fits system windows, the basket x is moved left by half
        // the basket's width. This needs a non-null `basketLayout`.
        if (navigationController != null && navigationController.view!!.fitsSystemWindows) targetLocation[0] -= basketLayout!!.width / 2
        if (Utils.isTablet() && navigationController != null) {
            // On tablets `topOffset` is doubled; for example 60 px becomes 120 px before it is
            // subtracted from both y values below.
            topOffset += topOffset
            val parent = navigationController.view as ViewGroup?
            val child = parent?.getChildAt(0)
            if (child != null) {
                if (child.visibility == View.VISIBLE && child.fitsSystemWindows) targetLocation[0] -= basketLayout!!.width / 2
            }
        }
        // Create layout parameters object
        val lParams = ViewGroup.LayoutParams(targetImage.width, targetImage.height)
        val tX: Float
        var tY: Float
        val fX: Float
        var fY: Float
        // `tX`/`tY` is where the copy starts and `fX`/`fY` is where it ends. On phones the basket
        // point is (view width / 1.75, view height + topOffset) of the located fragment, so that
        // fragment must exist. For example, a 700×1200 view with a 60 px offset gives (400, 1260).
        // A removal flies from the tapped image to that point; an addition flies the other way.
        if (!Utils.isTablet()) {
            // on phones the basket point lies below the fragment's content
            if (!addToBasket) {
                // start position
                tX = startLocation[0].toFloat()
                tY = startLocation[1].toFloat()
                // target position
                fX = navigationController!!.view!!.width / 1.75f
                fY = (navigationController.view!!.height + topOffset).toFloat()
            } else {
                // start position
                tX = navigationController!!.view!!.width / 1.75f
                tY = (navigationController.view!!.height + topOffset).toFloat()
                // target position
                fX = startLocation[0].toFloat()
                fY = startLocation[1].toFloat()
            }
        } else {
            if (!addToBasket) {
                // start position
                tX = startLocation[0].toFloat()
                tY = startLocation[1].toFloat()
                // target position
                fX = targetLocation[0].toFloat()
                fY = targetLocation[1].toFloat()
            } else {
                // start position
                tX = targetLocation[0].toFloat()
                tY = targetLocation[1].toFloat()
                // target position
                fX = startLocation[0].toFloat()
                fY = startLocation[1].toFloat()
            }
        }
        // Both points are moved up by `topOffset`. In the phone example this gives y = 1260 − 60 =
        // 1200.
        tY -= topOffset
        fY -= topOffset

        start.x = tX
        start.y = tY
        start.layoutParams = lParams
        start.scaleType = ImageView.ScaleType.CENTER_INSIDE
        start.setImageDrawable(targetImage.drawable)
        // Inserted at index 0, so the copy is drawn beneath the layer's other children.
        animationLayer!!.addView(start, 0)
        animateToBasket(start, addToBasket, fX, fY)
    }

    /**
     * Clears the whole task and opens the login screen with `LOGOUT` set, so back navigation
     * cannot return to the signed-in screens.
     */
    fun logout() {
        val intent = Intent(this, NewLoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra("LOGOUT", true)
        startActivity(intent)
    }

    /**
     * Works the same way as `checkResponse`, but it cannot be overridden, it returns a non-null
     * Boolean, and its toast button reads "Close" instead of "OK".
     */
    fun newCheckResponse(response: JSONObject): Boolean {
        var success = false
        try {
            success = response.getBoolean("success")
            if (!success)
            {
                var generalError = response.getString("message")
                if (generalError == "") {
                    generalError = TranslationManager.translate("GeneralError")
                }
                _dialogManager!!.showToast(
                        generalError, TranslationManager.translate("Close"), true, true
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return success
    }
}
