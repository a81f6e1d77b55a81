/*
 * Hosts the main screen. It closes at once unless an access token and a user are stored, loads the
 * customer's prices behind a progress dialog, and then picks the first bottom-navigation tab. That
 * tab comes from a notification flag, a restored state, the app setting's initial screen or the
 * stored screen preference, in that order. Every tab change goes through changeNavigation, which
 * marks tab roots with an isParent argument that the back handler and the reselect logic rely on.
 * On tablets a second nav controller, rightFrameFragment, holds the basket beside the main host.
 * Broadcast receivers are registered in onResume and removed in onPause; they update the basket
 * badge, accept external barcodes and re-apply the recently purchased filter, which writes through
 * the shared realm field after checking its state.
 */
package com.aldatix.main.activity

import animations.SlideAnimator
import utils.IconTintHelper
import helpers.ImageManager
import helpers.ViewAnimator
import notifications.NotificationListener

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.NavOptions
import androidx.navigation.Navigation

import com.aldatix.EdafApplication
import com.aldatix.NetworkStateMonitor
import com.aldatix.R
import com.aldatix.base.BaseBarcodeActivity
import com.aldatix.base.BaseFragment
import com.aldatix.base.BasketAnimation
import com.aldatix.invoice.InvoicesFragment
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.libraries.ui.managers.KeyboardVisibilityEvent
import com.aldatix.libraries.ui.managers.KeyboardVisibilityListener
import com.aldatix.libraries.ui.managers.ToastManager
import com.aldatix.managers.BasketManager
import com.aldatix.managers.OrderLimitManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.AppSetting
import com.aldatix.models.Customer
import com.aldatix.models.Direction
import com.aldatix.models.Item
import com.aldatix.models.ListData
import com.aldatix.models.User
import com.aldatix.order.OrdersFragment
import com.aldatix.order.ParkedOrdersFragment
import com.aldatix.shared.activities.BarcodeScannerActivity
import com.aldatix.shared.dialogs.BarcodeScannerDialog
import com.aldatix.shared.utils.Barcode
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.views.EdafAppBar
import com.aldatix.shared.views.components.EdfBottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.microsoft.windowsazure.messaging.notificationhubs.NotificationHub

import io.realm.Realm

import kotlin.text.Regex

/**
 * The activity is itself the bottom navigation's select and reselect listener, the scanner dialog
 * callback, the fragment callback and the image manager listener. The annotation requires Android
 * 12 (API level S) or later for callers.
 */
@RequiresApi(Build.VERSION_CODES.S)
class MainActivity : BaseBarcodeActivity(), ImageManager.Listener,
    BarcodeScannerDialog.Callback, BaseFragment.FragmentCallback,
    NavigationBarView.OnItemSelectedListener, NavigationBarView.OnItemReselectedListener {

    /**
     * Created in onCreate only after the credential check passes, so it stays null if the screen
     * finishes early.
     */
    override var _dialogManager: DialogManager? = null
    /**
     * Assigned only on tablets, in prepareUIElements.
     */
    private var navHostFragmentView: FragmentContainerView? = null
    var appBar: EdafAppBar? = null
    var isUp = false
    /**
     * Only looked up on tablets. showBasketLayout dereferences it with !!, and that method is
     * wired only to the tablet basket layout.
     */
    private var rightFramePanel: CardView? = null
    /**
     * Created in onCreate, given this activity as listener in onResume, cleared in onPause and
     * released in onDestroy. onPause and onResume use !!, so it must exist by then.
     */
    var imageManager: ImageManager? = null
    /**
     * Becomes true once networkChangeReceiver has handed off to caching. After that, onResume no
     * longer starts the network monitor or registers that receiver.
     */
    private var cacheProcessAlreadyStarted = false
    /**
     * Non-null exactly while registered. The register method skips when it is set, and the
     * invalidate method resets it, so neither a double registration nor a double unregistration
     * happens across resume and pause.
     */
    private var mainBroadcastReceiver: BroadcastReceiver? = null
    private var isTransactionSafe = false
    /**
     * Pending-navigation flag that onResume consumes once. It is cleared before prepareInitialUI
     * runs so that a later resume does not pick a tab again.
     */
    private var isLoadState = false
    /**
     * True when the activity is recreated from saved state. prepareInitialUI then keeps the
     * restored destination instead of selecting a default tab, and resets the flag after one use.
     */
    private var preventNavigationChange = false
    /**
     * Started in onResume only while caching has not begun and the background download type is 0
     * or 1; stopped in onPause.
     */
    private var networkListener = NetworkStateMonitor(this)

    /**
     * Tablet-only side bars, set up as frame bars in initializeUIElements; both stay null on
     * phones.
     */
    var leftFrameBar: EdafAppBar? = null
    var rightFrameBar: EdafAppBar? = null

    /**
     * Reacts only to a "NetworkAvailableChanged" intent whose status extra is true; a missing
     * extra counts as false. When the image manager reports that caching is needed, it calls
     * setCaching(false), unregisters itself and sets cacheProcessAlreadyStarted so onResume will
     * not register it again. If the device is offline or no cache is needed, it stays registered.
     */
    private val networkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "NetworkAvailableChanged") {
                val isOnline = intent.getBooleanExtra("status", false)
                if (isOnline){
                    if (imageManager!!.isCacheNeeded()) {
                        imageManager!!.setCaching(false)
                        unregisterReceiver(this)
                        cacheProcessAlreadyStarted = true
                    }
                }
            }
        }
    }

    /**
     * Enabled from construction, so this callback handles back instead of the default. It pops
     * only when the top back-stack entry has arguments and isParent is not true. Example: a stack
     * of campaign (isParent=true) on the graph entry does nothing, while a detail screen above the
     * campaign is popped. An entry at index 0 or one with null arguments is never popped here.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val navController = Navigation.findNavController(this@MainActivity, R.id.mainNavHostFragment)
            val lastIndexInStack = navController.currentBackStack.value.lastIndex
            if (lastIndexInStack > 0) {
                val arguments = navController.currentBackStack.value[lastIndexInStack].arguments
                if (arguments != null) {
                    if (arguments.getBoolean("isParent", false)) return
                    navController.popBackStack()
                }
            }
        }
    }

    /**
     * Stores the context handed to the activity, not the activity itself, in Utils before super
     * attaches it.
     */
    override fun attachBaseContext(context: Context) {
        Utils.mainActivityContext = context
        super.attachBaseContext(context)
    }

    /**
     * Looks up the app bar and the animation layer. The left and right frame bars exist only in
     * the tablet layout, so they are looked up and configured only there.
     */
    override fun initializeUIElements() {
        appBar = this.findViewById(R.id.appBar)
        animationLayer = this.findViewById(R.id.animationLayer)

        if (Utils.isTablet()) {
            leftFrameBar = this.findViewById(R.id.leftFrameAppBar)
            rightFrameBar = this.findViewById(R.id.rightFrameAppBar)
            leftFrameBar?.setupAsFrameBar()
            rightFrameBar?.setupAsFrameBar()
        }
    }

    /**
     * The order matters. Content and the credential check come first, then the back handler, the
     * dialog manager and the UI setup. The price load follows, and its callback decides whether
     * initial navigation runs now or waits for onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Both an access token and a user must be stored in globals; without them the screen closes.
        val token = Utils.getFromGlobals("accessToken", "")
        val user = Utils.getFromGlobals("user", "")
        if (token == "" || user == "") {
            finish()
            return
        }

        // Registered only after the credential check, so a screen that finishes early never gets
        // the back handler.
        onBackPressedDispatcher.addCallback(this@MainActivity, onBackPressedCallback)

        _dialogManager = DialogManager(this)
        // prepareInitialUI later reads this preference; any value other than "More" ends in the
        // campaigns tab.
        Utils.setInitialScreenPreference("Main", this)

        // Needs a non-null realm at this point; the !! throws otherwise.
        imageManager = ImageManager.create(realm!!, this)
        prepareUIElements()
        // Both listeners must be set before prepareInitialUI assigns selectedItemId. That
        // assignment reaches onNavigationItemSelected, or onNavigationItemReselected when the item
        // is already selected, and those calls do the actual navigation.
        navView?.setOnItemSelectedListener(this)
        navView?.setOnItemReselectedListener(this)


        // Shown until the price callback hides it; prepareInitialUI hides it again.
        dialogManager?.showProgress()

        // Uses the stored user's code; the !! throws when there is no user or no code.
        Utils.setCustomerPricesWithVisibilityGroupCheck(
            realm!!,
            Utils.getUser()?.code!!
        ) {
            dialogManager?.hide()

            // isTransactionSafe is true only between onPostResume and onPause. If prices finish
            // loading while the activity is paused, navigation is not started here and isLoadState
            // records that it was skipped, for the next onResume to run it.
            if(isTransactionSafe) {
                preventNavigationChange = savedInstanceState != null
                prepareInitialUI()
            }else{
                isLoadState = true
            }
        }

        // Runs right after the price load is started, without waiting for it.
        registerNH()

        // Hides the bottom navigation while the soft keyboard is open and broadcasts
        // "KeyboardWillShow" or "KeyboardWillHide" for listeners outside this activity.
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityListener {
            override fun onKeyboardVisibilityChanged(isOpen: Boolean) {
                if (isOpen) {
                    navView?.visibility = View.GONE
                    sendBroadcast(Intent("KeyboardWillShow"))
                } else {
                    navView?.visibility = View.VISIBLE
                    sendBroadcast(Intent("KeyboardWillHide"))
                }
            }
        })
        // Set up front, so this result code and empty intent are what the caller gets on finish
        // unless a later call replaces them.
        setResult(26, Intent())
    }

    /**
     * Starts the notification hub with a NotificationListener, removes every tag the hub returns
     * and then adds the current user's id. After this the user's id is the only tag added in this
     * session, so a tag left from an earlier login does not stay. Any exception, including the one
     * from a missing user id, is logged and swallowed.
     */
    private fun registerNH(){
        try {
            if ("examplehubproduction" != "-") {
                NotificationHub.setListener(NotificationListener())
                NotificationHub.start(
                    application,
                    "examplehubproduction",
                    "Endpoint=sb://notificationhub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<SHARED_ACCESS_KEY>"
                )

                val channels = NotificationHub.getTags()
                for (channel in channels) {
                    NotificationHub.removeTag(channel)
                }

                NotificationHub.addTag(Utils.getUser()?.id!!)
            }
        } catch (e: Exception) {
            Log.d("notifyERror:", "examplehubproduction")
            Log.d("notifyERror:", e.message.toString())
        }
    }

    /**
     * Precedence: openAfterNotification == 1 selects campaigns first, then a restored state keeps
     * its screen, then the app setting's initialAppScreen, then the stored preference. Example:
     * "basket" on a tablet selects nothing and returns, because the basket lives in the right
     * frame there; "orders" on a phone does the same. Any other initialAppScreen value falls
     * through to the preference. The !! throws when no app setting is stored.
     */
    private fun prepareInitialUI() {
        val initialAppScreen = Utils.getAppSetting()?.initialAppScreen!!

        // Built before any early return, so the tablet basket frame is set up on every path.
        basketNavigationBuild()
        dialogManager?.hide()

        val openAfterNotification =
            Utils.getFromGlobals("openAfterNotification", 0)
        // The flag is reset to 0 here. onResume reads it again right after calling this method, so
        // the reset keeps campaigns from being selected twice.
        if (openAfterNotification == 1) {
            navView?.selectedItemId = navView?.menu?.findItem(R.id.campainmenu)!!.itemId
            Utils.saveToGlobals("openAfterNotification", 0)
            return
        }

        if (preventNavigationChange) {
            preventNavigationChange = false
            return
        }

        when (initialAppScreen) {
            "basket" -> {
                if (!Utils.isTablet()) navView?.selectedItemId =
                    navView?.menu?.findItem(R.id.basketmenu)!!.itemId
                return
            }

            "orders" -> {
                if (Utils.isTablet()) navView?.selectedItemId =
                    navView?.menu?.findItem(R.id.ordersmenu)!!.itemId
                return
            }

            "categories" -> {
                navView?.selectedItemId =
                    navView?.menu?.findItem(R.id.categoriesMenu)!!.itemId
                return
            }
        }

        when (Utils.getInitialScreenPreference(this)) {
            "More" -> navView?.selectedItemId =
                navView?.menu?.findItem(R.id.morelistmenu)!!.itemId

            else -> navView?.selectedItemId =
                navView?.menu?.findItem(R.id.campainmenu)!!.itemId
        }
    }

    private fun prepareUIElements() {
        // Must be assigned before the navigation listeners are attached in onCreate; every later
        // navView access depends on it.
        navView = this.findViewById<EdfBottomNavigationView>(R.id.bottom_navigation_view)

        if (Utils.isTablet()) {
            rightFramePanel = this.findViewById(R.id.right_frame_panel)
            navHostFragmentView = this.findViewById(R.id.mainNavHostFragment)
        }

        navView?.menu?.findItem(R.id.campainmenu)?.title =
            TranslationManager.translate("Campaigns")
        navView?.menu?.findItem(R.id.categoriesMenu)?.title =
            TranslationManager.translate("Categories")
        navView?.menu?.findItem(R.id.searchmenu)?.title =
            TranslationManager.translate("Search")
        navView?.menu?.findItem(R.id.morelistmenu)?.title =
            TranslationManager.translate("More")

        // Tablets show orders and invoices in the bottom bar and keep the basket in the side
        // panel; phones show a basket tab instead.
        if (Utils.isTablet()) {
            navView?.menu?.findItem(R.id.ordersmenu)?.title =
                TranslationManager.translate("Orders")
            navView?.menu?.findItem(R.id.invoicesmenu)?.title =
                TranslationManager.translate("Invoices")
        } else {
            navView?.menu?.findItem(R.id.basketmenu)?.title =
                TranslationManager.translate("Basket")
        }

        appBar!!.setupForDevice(Utils.isTablet())
        appBar!!.searchButton.visibility = View.VISIBLE
        // The search button starts the camera barcode scanner; its result comes back through
        // scanResult.
        appBar!!.searchButton.setOnClickListener { readBarcode(it) }

        if (Utils.isTablet()) {
            appBar!!.basketLayout.setOnClickListener { showBasketLayout() }
        }

        val appSetting = Utils.getAppSetting()
        // The recently purchased area is hidden only when an app setting exists and its
        // daysSinceLastPurchaseFilter is 0. With no setting, or any other value, it is shown and
        // wired.
        if (appSetting != null && appSetting.daysSinceLastPurchaseFilter == 0) {
            appBar?.recentlyPurchasedLayout?.visibility = View.GONE
        } else {
            appBar?.recentlyPurchasedLayout?.visibility = View.VISIBLE
            // Phones show a compact, animated version without the label and the selected-type
            // text.
            if (!Utils.isTablet()) {
                appBar?.recentlyPurchasedLayout?.let { SlideAnimator.animate(it, 0f, 8f) }
                appBar?.labelPurchasedBefore?.visibility = View.GONE
                appBar?.textViewSelectedRecentlyPurchasedType?.visibility = View.GONE
            } else {
                appBar?.labelPurchasedBefore?.text =
                    TranslationManager.translate("RecentlyPurchased")
            }

            setRecentlyPurchasedItemsTypeText()

            // The checked state is set before the listener below is attached, so restoring it does
            // not trigger a filter run.
            appBar?.switchPurchasedBefore?.isChecked =
                Utils.getUser()?.recentlyPurchasedFilterIsActive == true

            // Active filter: tintColorOnSurface tint. Inactive or no user: hintColor2.
            if (Utils.getUser() != null && Utils.getUser()!!.recentlyPurchasedFilterIsActive) {
                appBar?.iconPurchasedBefore?.let {
                    IconTintHelper.setTint(it, ContextCompat.getColor(this, R.color.tintColorOnSurface))
                }
            } else {
                appBar?.iconPurchasedBefore?.let {
                    IconTintHelper.setTint(it, ContextCompat.getColor(this, R.color.hintColor2))
                }
            }

            // The filter is not applied when the realm is missing, closed or in a write transaction. For a
            // closed realm a fresh default instance is taken and the switch is reverted. Reverting
            // calls this listener again with the old value.
            appBar?.switchPurchasedBefore?.setOnCheckedChangeListener { _, isChecked ->
                if (realm == null || realm!!.isClosed || realm!!.isInTransaction) {
                    if (realm != null && realm!!.isClosed) {
                        realm = Realm.getDefaultInstance()
                        appBar?.switchPurchasedBefore?.isChecked = !isChecked
                    }
                    return@setOnCheckedChangeListener
                }

                // From here on, the realm is open and not in a transaction: store the new state,
                // re-tint the icon, then recompute the filter and refresh the current tab.
                Utils.getUser()?.recentlyPurchasedFilterIsActive = isChecked
                if (isChecked) {
                    appBar?.iconPurchasedBefore?.let {
                        IconTintHelper.setTint(it, ContextCompat.getColor(this, R.color.tintColorOnSurface))
                    }
                } else {
                    appBar?.iconPurchasedBefore?.let {
                        IconTintHelper.setTint(it, ContextCompat.getColor(this, R.color.hintColor2))
                    }
                }
                setRecentlyPurchasedFilter()
            }

            // Tapping the area opens the dialog for choosing the filter period.
            appBar?.recentlyPurchasedLayout?.setOnClickListener { view -> showRecentlyPurchasedFilterDialog(view) }
        }
    }

    /**
     * Recomputes the sold-to-customer flag and category visibility for every item for the current
     * customer, then refreshes the type text. From the switch (false), it reselects the current
     * tab so that the tab rebuilds. From the broadcast (true), it only brings the icon tint and
     * the switch in line with the user's stored flag. Throws if the realm or the customer is
     * missing.
     */
    private fun setRecentlyPurchasedFilter(wasSetFromMoreFragment: Boolean = false) {
        Utils.controlAndSetItemSoldToCustomerFlagAndUpdateCategoryVisibility(
            realm!!,
            realm?.where(Item::class.java)!!.findAll(),
            Utils.getCustomer()!!.id
        )

        setRecentlyPurchasedItemsTypeText()
        if (!wasSetFromMoreFragment) {
            // Reselecting runs onNavigationItemReselected, which pops to the first stacked screen
            // and navigates to the tab again.
            navView?.let { bottomNavView ->
                onNavigationItemReselected(navView?.menu?.findItem(bottomNavView.selectedItemId)!!)
            }
        }else{
            if(Utils.getUser()?.recentlyPurchasedFilterIsActive == true){
                appBar?.iconPurchasedBefore?.let {
                    IconTintHelper.setTint(it, ContextCompat.getColor(this, R.color.tintColorOnSurface))
                }
            }else{
                appBar?.iconPurchasedBefore?.let {
                    IconTintHelper.setTint(it, ContextCompat.getColor(this, R.color.hintColor2))
                }
            }

            // Swap in a no-op listener so updating the switch does not re-trigger the filter
            appBar?.switchPurchasedBefore?.setOnCheckedChangeListener { _, _ -> }

            // Changing the switch here reaches only the no-op listener, so the recompute above is
            // not repeated.
            appBar?.switchPurchasedBefore?.isChecked = Utils.getUser()?.recentlyPurchasedFilterIsActive == true
            // The same realm check as the listener set in prepareUIElements.
            appBar?.switchPurchasedBefore?.setOnCheckedChangeListener { _, isChecked ->
                if (realm == null || realm!!.isClosed || realm!!.isInTransaction) {
                    if (realm != null && realm!!.isClosed) {
                        realm = Realm.getDefaultInstance()
                        appBar?.switchPurchasedBefore?.isChecked = !isChecked
                    }
                    return@setOnCheckedChangeListener
                }

                Utils.getUser()?.recentlyPurchasedFilterIsActive = isChecked
                if (isChecked) {
                    appBar?.iconPurchasedBefore?.let {
                        IconTintHelper.setTint(it, ContextCompat.getColor(this, R.color.tintColorOnSurface))
                    }
                } else {
                    appBar?.iconPurchasedBefore?.let {
                        IconTintHelper.setTint(it, ContextCompat.getColor(this, R.color.hintColor2))
                    }
                }
                setRecentlyPurchasedFilter()
            }
        }
    }

    /**
     * Maps the user's filter type, a number of months, to a label. -1 is Default, 0 is None, 12 is
     * one year; 18 gives YearsX with "%ld" replaced by "1,5". A missing user, or a value outside
     * the list such as 2, shows "-".
     */
    private fun setRecentlyPurchasedItemsTypeText() {
        if (appBar == null || appBar?.textViewSelectedRecentlyPurchasedType == null) return
        val user: User? = Utils.getUser()
        val selectedType: Int? = user?.recentlyPurchasedFilterType
        appBar?.textViewSelectedRecentlyPurchasedType?.text = when (selectedType) {
            -1 -> TranslationManager.translate("Default")
            0 -> TranslationManager.translate("None")
            1 -> TranslationManager.translate("1Month")
            3 -> TranslationManager.translate("MonthsX").replace("%ld", "3")
            6 -> TranslationManager.translate("MonthsX").replace("%ld", "6")
            9 -> TranslationManager.translate("MonthsX").replace("%ld", "9")
            12 -> TranslationManager.translate("1Year")
            18 -> TranslationManager.translate("YearsX").replace("%ld", "1,5")
            24 -> TranslationManager.translate("YearsX").replace("%ld", "2")
            36 -> TranslationManager.translate("YearsX").replace("%ld", "3")
            else -> "-"
        }
    }

    /**
     * Builds the dialog's nine choices in a fixed order. Each selectionCode is the enum value as
     * text, and the entry matching the user's current type gets the tintColorOnSurface background
     * while the rest get icon2. There is no entry for 0, which setRecentlyPurchasedItemsTypeText
     * can still show as None.
     */
    private fun getRecentlyPurchasedFilters(): List<ListData>{
        return arrayListOf(
            ListData(label = TranslationManager.translate("Default"),
                selectionCode = AppSetting.RecentlyPurchasedFilterType.appSettingDefault.value.toString(),
                backgroundColor = if (Utils.getUser() != null && Utils.getUser()!!.recentlyPurchasedFilterType == AppSetting.RecentlyPurchasedFilterType.appSettingDefault.value) ContextCompat.getColor(this@MainActivity,
                    R.color.tintColorOnSurface) else ContextCompat.getColor(this@MainActivity, R.color.icon2)),
            ListData(label = TranslationManager.translate("1Month"),
                selectionCode = AppSetting.RecentlyPurchasedFilterType.oneMonth.value.toString(),
                backgroundColor = if (Utils.getUser() != null && Utils.getUser()!!.recentlyPurchasedFilterType == AppSetting.RecentlyPurchasedFilterType.oneMonth.value) ContextCompat.getColor(this@MainActivity,
                    R.color.tintColorOnSurface) else ContextCompat.getColor(this@MainActivity, R.color.icon2)),
            ListData(label = TranslationManager.translate("MonthsX").replace("%ld", "3"),
                selectionCode = AppSetting.RecentlyPurchasedFilterType.threeMonth.value.toString(),
                backgroundColor = if (Utils.getUser() != null && Utils.getUser()!!.recentlyPurchasedFilterType == AppSetting.RecentlyPurchasedFilterType.threeMonth.value) ContextCompat.getColor(this@MainActivity,
                    R.color.tintColorOnSurface) else ContextCompat.getColor(this@MainActivity, R.color.icon2)),
            ListData(label = TranslationManager.translate("MonthsX").replace("%ld", "6"),
                selectionCode = AppSetting.RecentlyPurchasedFilterType.sixMonth.value.toString(),
                backgroundColor = if (Utils.getUser() != null && Utils.getUser()!!.recentlyPurchasedFilterType == AppSetting.RecentlyPurchasedFilterType.sixMonth.value) ContextCompat.getColor(this@MainActivity,
                    R.color.tintColorOnSurface) else ContextCompat.getColor(this@MainActivity, R.color.icon2)),
            ListData(label = TranslationManager.translate("MonthsX").replace("%ld", "9"),
                selectionCode = AppSetting.RecentlyPurchasedFilterType.nineMonth.value.toString(),
                backgroundColor = if (Utils.getUser() != null && Utils.getUser()!!.recentlyPurchasedFilterType == AppSetting.RecentlyPurchasedFilterType.nineMonth.value) ContextCompat.getColor(this@MainActivity,
                    R.color.tintColorOnSurface) else ContextCompat.getColor(this@MainActivity, R.color.icon2)),
            ListData(label = TranslationManager.translate("1Year"),
                selectionCode = AppSetting.RecentlyPurchasedFilterType.oneYear.value.toString(),
                backgroundColor = if (Utils.getUser() != null && Utils.getUser()!!.recentlyPurchasedFilterType == AppSetting.RecentlyPurchasedFilterType.oneYear.value) ContextCompat.getColor(this@MainActivity,
                    R.color.tintColorOnSurface) else ContextCompat.getColor(this@MainActivity, R.color.icon2)),
            ListData(label = TranslationManager.translate("YearsX").replace("%ld", "1,5"),
                selectionCode = AppSetting.RecentlyPurchasedFilterType.oneAndHalfYear.value.toString(),
                backgroundColor = if (Utils.getUser() != null && Utils.getUser()!!.recentlyPurchasedFilterType == AppSetting.RecentlyPurchasedFilterType.oneAndHalfYear.value) ContextCompat.getColor(this@MainActivity,
                    R.color.tintColorOnSurface) else ContextCompat.getColor(this@MainActivity, R.color.icon2)),
            ListData(label = TranslationManager.translate("YearsX").replace("%ld", "2"),
                selectionCode = AppSetting.RecentlyPurchasedFilterType.twoYear.value.toString(),
                backgroundColor = if (Utils.getUser() != null && Utils.getUser()!!.recentlyPurchasedFilterType == AppSetting.RecentlyPurchasedFilterType.twoYear.value) ContextCompat.getColor(this@MainActivity,
                    R.color.tintColorOnSurface) else ContextCompat.getColor(this@MainActivity, R.color.icon2)),
            ListData(label = TranslationManager.translate("YearsX").replace("%ld", "3"),
                selectionCode = AppSetting.RecentlyPurchasedFilterType.threeYear.value.toString(),
                backgroundColor = if (Utils.getUser() != null && Utils.getUser()!!.recentlyPurchasedFilterType == AppSetting.RecentlyPurchasedFilterType.threeYear.value) ContextCompat.getColor(this@MainActivity,
                    R.color.tintColorOnSurface) else ContextCompat.getColor(this@MainActivity, R.color.icon2)),
        )
    }

    /**
     * The completion returns early when there is no view or when realm?.isInTransaction != false.
     * That second test is also true for a null realm, because null != false. A null selection
     * keeps the current type, or 0 when there is no user. The sold flags are recomputed inside
     * useInTransaction, categories are updated, the label is refreshed and the current tab is
     * reselected.
     */
    private fun showRecentlyPurchasedFilterDialog(view: View?) {
        val dataList = getRecentlyPurchasedFilters()

        dialogManager?.showSelectionSingleLineDialog(
            TranslationManager.translate("RecentlyPurchasedFilterType"),
            dataList,
            null,
            null,
            completion = {
                if (view == null || realm?.isInTransaction != false) return@showSelectionSingleLineDialog
                Utils.getUser()?.recentlyPurchasedFilterType =
                    it?.selectionCode?.toInt() ?: (Utils.getUser()?.recentlyPurchasedFilterType ?: 0)
                realm?.let { currentRealm ->
                    Utils.useInTransaction(currentRealm) { newRealmInstance ->
                        Utils.controlAndSetItemSoldToCustomerFlag(
                            newRealmInstance,
                            newRealmInstance.where(Item::class.java)!!.findAll(),
                            Utils.getCustomer()!!.id
                        )
                    }
                }

                Utils.updateDeleteStatusOfCategories(realm)
                setRecentlyPurchasedItemsTypeText()
                navView?.let { bottomNavView ->
                    onNavigationItemReselected(navView?.menu?.findItem(bottomNavView.selectedItemId)!!)
                }
            }
        )
    }

    /**
     * Tablet-only toggle. A visible panel collapses and the arrow turns to 90 degrees. A hidden
     * one first broadcasts "GetUpdatedPrices" through the application context, then expands to
     * 352dp converted to pixels, and the arrow turns to 270 degrees.
     */
    private fun showBasketLayout() {
        if (rightFramePanel!!.visibility == View.VISIBLE) {
            ViewAnimator.collapse(
                rightFramePanel!!
            )
            appBar!!.imgBasketArrow.rotation = 90f
        } else {
            val intent = Intent("GetUpdatedPrices")
            val context = EdafApplication.context
            context?.sendBroadcast(intent)
            ViewAnimator.expand(
                Utils.convertDpToPixel(
                    352f,
                    this
                ).toInt(), rightFramePanel!!
            ) { false }
            appBar!!.imgBasketArrow.rotation = 270f
        }
    }

    /**
     * Registers one receiver under two filters. The internal actions are not exported, while
     * "READ_BARCODE_FROM_OUT" is exported so that other apps can deliver barcodes. A single
     * unregisterReceiver call in invalidateMainBroadcastReceiver removes both.
     */
    private fun registerMainBroadcastReceiver() {
        if (mainBroadcastReceiver == null) {
            mainBroadcastReceiver = newInstanceOfMainBroadcastReceiver()
            val filter = IntentFilter()
            filter.addAction("CONNECTION_ERROR")
            filter.addAction(BasketManager.getUpdateBasketIntent().action)
            filter.addAction("PriceVisibilityChanged")
            filter.addAction("RecentlyPurchasedFilterChanged")
            ContextCompat.registerReceiver(
                this, mainBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
            )
            val barcodeFilter = IntentFilter()
            barcodeFilter.addAction("READ_BARCODE_FROM_OUT")
            ContextCompat.registerReceiver(
                this, mainBroadcastReceiver, barcodeFilter, ContextCompat.RECEIVER_EXPORTED
            )
        }
    }

    /**
     * Dispatches on the action. A basket update refreshes the badges. An external barcode hides
     * any dialog and is handled as a non-camera scan, which never reopens the scanner. A price
     * visibility change resets and rebuilds the tablet basket stack. A filter change re-applies
     * the recently purchased filter.
     */
    private fun newInstanceOfMainBroadcastReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val intentAction = intent.action
                if (intentAction.contentEquals(BasketManager.getUpdateBasketIntent().action)) {
                    this@MainActivity.updateBasketLineCount()
                } else if ("READ_BARCODE_FROM_OUT" == intentAction) {
                    dialogManager?.hide()
                    val keyboardCode = intent.getStringExtra("barcode")
                    keyboardCode?.let { onBarcodeResult(it, false) }
                } else if ("CONNECTION_ERROR" == intentAction) {
                    val connectionErrorTitle =
                        TranslationManager.translate("NotConnectedToInternetError")
                } else if ("PriceVisibilityChanged" == intentAction) {
                    this@MainActivity.popToRootBasket()
                    this@MainActivity.basketNavigationBuild()
                } else if ("RecentlyPurchasedFilterChanged" == intentAction) {
                    // Sends "RecentlyPurchasedFilterChangedFailed" only for a closed realm and
                    // then takes a fresh default instance. A null realm or one in a transaction is
                    // skipped without a failure broadcast.
                    if (realm == null || realm!!.isClosed || realm!!.isInTransaction) {
                        if (realm != null && realm!!.isClosed) {
                            sendBroadcast(Intent("RecentlyPurchasedFilterChangedFailed"))
                            realm = Realm.getDefaultInstance()
                        }
                        return
                    }

                    try {
                        setRecentlyPurchasedFilter(true)
                    }catch (e: IllegalStateException){
                        e.printStackTrace()
                        if (realm != null && realm!!.isClosed){
                            realm = Realm.getDefaultInstance()
                        }
                        sendBroadcast(Intent("RecentlyPurchasedFilterChangedFailed"))
                    }
                }
            }
        }
    }

    /**
     * Guarded by the null check, so onPause can run repeatedly without unregistering twice.
     */
    private fun invalidateMainBroadcastReceiver() {
        if (mainBroadcastReceiver != null) {
            unregisterReceiver(mainBroadcastReceiver)
            mainBroadcastReceiver = null
        }
    }

    /**
     * Opens the camera scanner without keeping the last flash state. The barcode returns through
     * scanResult and onBarcodeResult with fromCamera true.
     */
    fun readBarcode(view: View?) {
        val barcodeIntent = Intent(this, BarcodeScannerActivity::class.java)
        barcodeIntent.putExtra("keepLatestFlashStatus", false)
        barcodeIntent.putExtra("Page_Title", TranslationManager.translate("Barcode"))
        barcodeIntent.putExtra(
            "Page_Message",
            TranslationManager.translate("PleaseScanBarcodeToFindItem")
        )

        scanResult.launch(barcodeIntent)
    }

    /** The scanner for a showroom's code; the code comes back through onBarcodeResult like any other. */
    fun presentBarcodeScannerForShowroom() {
        val barcodeIntent = Intent(this, BarcodeScannerActivity::class.java)
        barcodeIntent.putExtra("keepLatestFlashStatus", true)
        barcodeIntent.putExtra("Page_Title", TranslationManager.translate("Barcode"))
        barcodeIntent.putExtra("Page_Message", TranslationManager.translate("PleaseScanTheShowroomBarcode"))
        scanResult.launch(barcodeIntent)
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, as
     * registerForActivityResult requires. A result without data or without a "barcode" extra, such
     * as a cancelled scan, is ignored.
     */
    private val scanResult = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.data != null) {
            val data = result.data
            val barcodeStr = data!!.getStringExtra("barcode")
            if (barcodeStr != null) {
                onBarcodeResult(barcodeStr, true)
            }
        }
    }

    /**
     * Remembers the barcode, lets Barcode.showItemFromBarcode navigate the main host and toasts
     * any message. Two seconds later it may reopen the scanner, only for camera scans whose result
     * reports completion. Example: a camera scan finds an item and the user has auto-close off, so
     * the scanner reopens with the flash state kept. If auto-close is on, or there is no user, it
     * stays closed.
     */
    override fun onBarcodeResult(barcodeStr: String?, fromCamera: Boolean) {
        if (barcodeStr != null) {
            barCode = barcodeStr
        }
        val res = Barcode.showItemFromBarcode(
            this, barcodeStr, fromCamera, Navigation.findNavController(
                this, R.id.mainNavHostFragment
            ), _dialogManager
        )

        if (!res.message.isNullOrEmpty()) {
            _toastManager?.show(res.message)
        }

        Handler(Looper.getMainLooper()).postDelayed({

            if (!fromCamera || !res.completion) {
                return@postDelayed
            }

            if (res.itemFound) {
                val user = Utils.getUser()
                if (user == null || user.autoCloseScannerAfterItemFoundStatus) {
                    return@postDelayed
                }
            }

            // This reopened scanner gets a title but no "Page_Message" extra.
            val barcodeIntent = Intent(this, BarcodeScannerActivity::class.java)
            barcodeIntent.putExtra("keepLatestFlashStatus", true)
            barcodeIntent.putExtra("Page_Title", TranslationManager.translate("Barcode"))
            scanResult.launch(barcodeIntent)
        }, 2000)
    }

    /**
     * Tablet-only. Navigates the right frame controller to the basket with isParent=true, popping
     * up to its start destination while saving state, launching single top and restoring state.
     */
    private fun basketNavigationBuild() {
        if (Utils.isTablet()) {
            val basketPath =
                Navigation.findNavController(this, R.id.rightFrameFragment).graph.startDestinationId
            val navOptions = NavOptions.Builder().setLaunchSingleTop(true).setRestoreState(true)
                .setPopUpTo(
                    basketPath,
                    false,
                    true
                )
                .build()

            val argument_parent = Bundle()
            argument_parent.putBoolean("isParent", true)
            Navigation.findNavController(this, R.id.rightFrameFragment)
                .navigate(R.id.navigation_basket, argument_parent, navOptions)
        }
    }

    /**
     * Each tab is reached with single top, restore state, and a pop up to the main graph's start
     * destination that saves state. Each tab therefore keeps its own back stack across switches.
     * isParent=true marks the tab root, so the back handler will not pop it.
     */
    private fun changeNavigation(path: Int) {
        val startDestination =
            Navigation.findNavController(
                this, R.id.mainNavHostFragment
            ).graph.startDestinationId
        val navOptions = NavOptions.Builder().setLaunchSingleTop(true).setRestoreState(true)
            .setPopUpTo(
                startDestination,
                false,
                true
            )
            .build()

        val argument_parent = Bundle()
        argument_parent.putBoolean("isParent", true)

        // The basket animation target is the app bar's basket; onWindowFocusChanged sets it again
        // per device.
        basketLayout = appBar!!.basketLayout
        val appSetting = Utils.getAppSetting()
        // On phones with the filter area enabled, that area is hidden on every tab change after
        // prepareUIElements has shown it.
        if ((appSetting == null || appSetting.daysSinceLastPurchaseFilter != 0) && !Utils.isTablet()) {
            appBar?.recentlyPurchasedLayout?.visibility = View.GONE
        }

        when (path) {
            R.id.campainmenu -> {
                Navigation.findNavController(
                    this, R.id.mainNavHostFragment
                ).navigate(R.id.navigation_campaign, argument_parent, navOptions)
            }

            R.id.categoriesMenu -> {
                // A null parentCategoryId opens the top level of the category list.
                argument_parent.putString("parentCategoryId", null)
                Navigation.findNavController(
                    this, R.id.mainNavHostFragment
                ).navigate(R.id.navigation_categories_list, argument_parent, navOptions)
                argument_parent.remove("parentCategoryId")
                return
            }

            R.id.basketmenu -> {
                Navigation.findNavController(
                    this, R.id.mainNavHostFragment
                ).navigate(R.id.navigation_basket, argument_parent, navOptions)
                return
            }

            R.id.searchmenu -> {
                Navigation.findNavController(
                    this, R.id.mainNavHostFragment
                ).navigate(R.id.navigation_search, argument_parent, navOptions)
            }

            R.id.ordersmenu -> {
                // Passes both the orders and the parked orders fragments to the generic page as a
                // Direction parcel under "params", with a translated title.
                val direction = Direction()
                val list = ArrayList<Any>()
                list.add(OrdersFragment.create())
                list.add(ParkedOrdersFragment.create())
                direction.fragments = list
                argument_parent.putParcelable("params", direction)
                argument_parent.putString("title", TranslationManager.translate("Orders"))
                Navigation.findNavController(this, R.id.mainNavHostFragment)
                    .navigate(R.id.navigation_page, argument_parent, navOptions)
                argument_parent.remove("params")
                argument_parent.remove("title")

                return
            }

            R.id.invoicesmenu -> {
                // Same pattern as orders, with open and closed invoice filters sent to the invoice
                // page.
                val direction = Direction()
                val list = ArrayList<Any>()
                list.add(InvoicesFragment.createFilter(InvoicesFragment.InvoiceStatus.Open))
                list.add(InvoicesFragment.createFilter(InvoicesFragment.InvoiceStatus.Closed))
                direction.fragments = list
                argument_parent.putParcelable("params", direction)
                argument_parent.putString("title", TranslationManager.translate("Invoices"))
                Navigation.findNavController(this, R.id.mainNavHostFragment)
                    .navigate(R.id.navigation_invoice_page, argument_parent, navOptions)
                argument_parent.remove("params")
                argument_parent.remove("title")

                return
            }

            R.id.morelistmenu -> {
                Navigation.findNavController(
                    this, R.id.mainNavHostFragment
                ).navigate(R.id.navigation_more, argument_parent, navOptions)
            }
        }
    }

    /**
     * Navigates without changing the highlighted bottom navigation item.
     */
    fun selectNavigationItem(itemId: Int) {
        changeNavigation(itemId)
    }

    /**
     * Returning true lets the bottom bar mark the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        changeNavigation(item.itemId)
        return true
    }

    /**
     * Takes the destination at back-stack index 1, the first entry above index 0, and pops down to
     * it without removing it. It then navigates to the tab again, which rebuilds the tab after a
     * filter change. Example: a stack of graph, campaign and item detail is popped back to
     * campaign. The stack must hold at least two entries.
     */
    override fun onNavigationItemReselected(item: MenuItem) {
        val startFragmentId = Navigation.findNavController(this, R.id.mainNavHostFragment)
            .currentBackStack.value[1]
            .destination.id

        Navigation.findNavController(this, R.id.mainNavHostFragment)
            .popBackStack(startFragmentId, false)

        changeNavigation(item.itemId)
    }

    /**
     * Example: 3 basket lines show "3" on the bottom bar badge, offset 6dp, and on the app bar
     * badge. 0 hides both.
     */
    private fun updateBasketLineCount() {
        val itemCount = BasketManager.getParentLinesSize()
        val navigationMenuBadge = navView?.getOrCreateBadge(R.id.basketmenu)

        if (itemCount == 0) {
            navigationMenuBadge?.isVisible = false
            appBar!!.basketBadgeView.visibility = View.GONE
        } else {
            navigationMenuBadge?.verticalOffset = Utils.convertDpToPixel(6f, this).toInt()
            navigationMenuBadge?.isVisible = true
            navigationMenuBadge?.number = itemCount
            navigationMenuBadge?.backgroundColor = ContextCompat.getColor(this, R.color.badgeColor)
            appBar!!.basketBadgeView.visibility = View.VISIBLE
            appBar!!.basketBadgeView.text = "$itemCount"
        }
    }

    override fun onDestroy() {
        imageManager?.release()
        super.onDestroy()
    }

    /**
     * Clears the flag that lets the price callback navigate, removes the main receiver and
     * detaches the image listener, so none of them act while the activity is paused.
     */
    override fun onPause() {
        super.onPause()
        // The catch covers pauses where networkChangeReceiver was never registered or has already
        // unregistered itself. The monitor is stopped first, so a receiver gone on its own does
        // not leave it running.
        try {
            networkListener.stop()
            unregisterReceiver(networkChangeReceiver)
        }catch (e: Exception){}
        isTransactionSafe = false
        invalidateMainBroadcastReceiver()
        imageManager!!.setListener(null)
    }

    override fun onPostResume() {
        super.onPostResume()
        isTransactionSafe = true
    }

    /**
     * Runs in order. The main receiver is registered; caching setup follows only while caching has
     * not begun and the download type is 0 or 1, and the !! throws without an app setting. The
     * image listener is attached next. Everything after the customer check needs a customer: the
     * basket setup, the pending initial navigation and the notification handling.
     */
    override fun onResume() {
        super.onResume()
        registerMainBroadcastReceiver()

        if (!cacheProcessAlreadyStarted) {
            if ((Utils.getAppSetting()?.downloadImagesOnBackgroundType!! == 0 || Utils.getAppSetting()?.downloadImagesOnBackgroundType!! == 1)) {
                networkListener.start()
                val filter = IntentFilter()
                filter.addAction("NetworkAvailableChanged")
                ContextCompat.registerReceiver(
                    this, networkChangeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
        }

        imageManager!!.setListener(this)

        if (Utils.getCustomer() == null) {
            return
        }

        configAfterCustomerReady()

        if (isLoadState) {
            isLoadState = false
            prepareInitialUI()
        }

        // Read after a pending prepareInitialUI, which may already have reset it. Example: a flag
        // of 1 during a deferred load selects campaigns once inside prepareInitialUI, and this
        // check then reads 0.
        val openAfterNotification =
            Utils.getFromGlobals("openAfterNotification", 0)
        if (openAfterNotification == 1) {
            Utils.saveToGlobals("openAfterNotification", 0)
            navView?.selectedItemId = navView?.menu?.findItem(R.id.campainmenu)!!.itemId
        }

        val notificationMessage = Utils.getFromGlobals("notificationMessage", "") as String
        // A flag of 2 with a stored message shows that message as a toast whose dismiss returns to
        // campaigns. Both globals are then cleared so that the toast appears once.
        if (notificationMessage != "" && openAfterNotification == 2) {
            _dialogManager?.hide()
            _toastManager?.showToast(
                notificationMessage,
                TranslationManager.translate("Close"),
                true,
                true,
                ToastCallback(this)
            )

            Utils.saveToGlobals("notificationMessage", "")
            Utils.saveToGlobals("openAfterNotification", 0)
        }
    }

    /**
     * Records the basket's screen position into the shared location array used by BasketAnimation.
     * Tablets use the app bar basket and also store the app bar height as topOffset; phones use
     * the bottom bar basket item.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (Utils.isTablet()) {
            basketLayout = appBar!!.basketLayout
            topOffset = appBar!!.height
        } else {
            basketLayout = navView?.findViewById(R.id.basketmenu)
        }

        basketLayout?.getLocationOnScreen(BasketAnimation.getScreenLocation())
        rootView = findViewById(R.id.mainFrame)
    }

    /**
     * On tablets, a missing app bar or customer returns before any basket step, so the badge and
     * the order limits are not prepared either. Phones always run the basket update, the badge
     * refresh and the order limit preparation.
     */
    private fun configAfterCustomerReady() {
        if (Utils.isTablet()) {
            if (appBar == null) return
            val customer = Utils.getCustomer() ?: return
            appBar!!.customerNameTextView.text = customer.name
        }

        BasketManager.updateBasketWithHeader(false, null)
        updateBasketLineCount()
        OrderLimitManager.getInstance(this)?.prepareForCustomer()
        sendBroadcast(Intent())
    }

    fun popToRootBasket() {
        if (Utils.isTablet()) {
            val navController = Navigation.findNavController(this, R.id.rightFrameFragment)
            // Popping to the start destination resets that controller's back stack (an equal graph
            // assigned again keeps it).
            navController.popBackStack(navController.graph.startDestinationId, false)
        }
    }

    /**
     * Assigns a freshly inflated main graph to the main controller, then resets the tablet basket
     * stack.
     */
    private fun popToRoot() {
        val navController = Navigation.findNavController(this, R.id.mainNavHostFragment)
        navController.graph = navController.navInflater.inflate(R.navigation.mobile_navigation)

        popToRootBasket()
    }

    /**
     * Hides any dialog when a fragment's view is destroyed, so a progress dialog does not outlive
     * its fragment.
     */
    override fun onFragmentDestroyView() {
        dialogManager?.hide()
    }

    fun onFragmentActivityCreated(fragment: BaseFragment) {

    }

    override fun onFragmentViewCreated(fragment: BaseFragment) {

    }

    override fun didReadBarcodeFromDialog(data: String) {

    }

    /**
     * runOnUiThread lets this be called from any thread. The toast's ToastCallback switches to
     * campaigns when it is dismissed.
     */
    override fun showNotification(notificationMessage: String?) {
        runOnUiThread {
            _dialogManager?.hide()
            _toastManager?.showToast(
                "$notificationMessage",
                TranslationManager.translate("Close"),
                true,
                true,
                ToastCallback(this)
            )
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onAttachFragment(fragment: Fragment) {
        supportFragmentManager.addFragmentOnAttachListener { _, _ -> }

        // Gives each attached BarcodeScannerDialog this activity as its callback, so its reads
        // reach didReadBarcodeFromDialog.
        if (fragment is BarcodeScannerDialog) {
            fragment.setCallback(this)
        }
    }

    /**
     * Shows the general error message as a toast with an OK action, only when a dialog manager
     * exists.
     */
    private fun requestCancelledError() {
        val manager = this._dialogManager
        if (manager != null) {
            manager.showToast(
                Utils.GENERAL_ERROR_MESSAGE,
                TranslationManager.translate("OK"), true, true
            )
        }
    }

    /**
     * Fills the translated template in two passes: the first "%@" becomes the customer id and the
     * next becomes "name name2". Example: "X %@ (%@)" with id C1, name A and name2 B gives "X C1
     * (A B)". A null customer throws at the !!.
     */
    private fun showCustomerChangeSnackBar(customer: Customer?) {
        val manager = this._dialogManager
        if (manager != null) {
            val withId = Regex("%@").replaceFirst(
                TranslationManager.translate("ActiveCustomerChangedToXandY"),
                customer?.id!!
            )
            manager.showSnackBar(
                Regex("%@").replaceFirst(withId, "${customer.name} ${customer.name2}"),
                TranslationManager.translate("Close")
            )
        }
    }

    /**
     * Dismissing the toast selects campaigns unless that tab is already selected. Selecting it
     * again would run onNavigationItemReselected, which would pop and rebuild the tab.
     */
    private class ToastCallback(private val activity: MainActivity) : ToastManager.ToastListener {
        override fun onDismiss() {
            activity._toastManager?.dismiss()
            val bottomNavView = activity.navView
            if (bottomNavView != null && bottomNavView.selectedItemId == activity.navView?.menu?.findItem(R.id.campainmenu)!!.itemId) {
                return
            }
            activity.navView?.selectedItemId =
                activity.navView?.menu?.findItem(R.id.campainmenu)!!.itemId
        }

        override fun onAction() {
        }
    }

    override fun onFinishCaching() {

    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {

    }
}
