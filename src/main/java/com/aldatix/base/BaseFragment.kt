/*
 * Base class for app screens: it ties each screen to its host activity's shared dialog managers,
 * error listener and Realm instance, and drives the app bar from the Navigation back stack.
 * onAttach and onCreate collect the host-provided objects before any view exists, and
 * onViewCreated then sets up the bar's back or close button and title. The title is written into
 * the fragment arguments so onResume can apply it again. A basket-update receiver is registered in
 * onResume and unregistered in onPause, and it forwards each broadcast to the subclass through
 * onReceivedBasketUpdated. On tablets, a layout listener resizes the grid columns to the view
 * width.
 */
package com.aldatix.base

import helpers.NetworkUtils
import analytics.ViewLifecycleLogger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavArgument
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager

import com.android.volley.Response
import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.basket.activity.HaveYouSeenTheseActivity
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.main.activity.MainActivity
import com.aldatix.managers.ApiRequest
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Direction
import com.aldatix.shared.activities.BarcodeScannerActivity
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.views.EdafAppBar

import io.realm.Realm

import org.json.JSONObject

import databinding.ViewAppBarBinding

abstract class BaseFragment : Fragment() {
    private var viewAppBarBinding: ViewAppBarBinding? = null
    lateinit var dialogManager2: DialogManager
    protected lateinit var dialogManager: DialogManager
    protected lateinit var conSessionErrorListener: Response.ErrorListener
    private var callback: FragmentCallback? = null
    /**
     * Last measured view width in pixels; 0 means no layout has been measured yet, so the next
     * layout pass recomputes the column counts.
     */
    private var screenWidth = 0
    lateinit var realm: Realm

    private var params: Direction? = null
    protected var pageName = ""
    private var basketBroadcastReceiver: BroadcastReceiver? = null

    private var titleTextView: AppCompatTextView? = null
    private var barLayout: LinearLayout? = null
    private var backLayout: LinearLayout? = null
    private var backButton: AppCompatImageView? = null
    private var backButtonForLeft: AppCompatImageView? = null
    private var backButtonForRight: AppCompatImageView? = null

    protected lateinit var gridLayoutManager: GridLayoutManager
    protected var apiRequest: ApiRequest = ApiRequest()

    /**
     * The explicit JvmName keeps the generated setter from clashing with the hand-written
     * setEmbeddedInPhoneUIHolder on the JVM; when true, onResume leaves the title alone.
     */
    @set:JvmName("embeddedInPhoneUIHolderTo") var embeddedInPhoneUIHolder = false
    fun setEmbeddedInPhoneUIHolder(embedded: Boolean) { embeddedInPhoneUIHolder = embedded }
    var tabTitle: String? = null

    /**
     * Stays null when the host activity is not a MainActivity, so callers must null-check it.
     */
    var mainActivity: MainActivity? = null
        protected set
    private var haveYouSeenTheseActivity: HaveYouSeenTheseActivity? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)

        // EdafApplication.realm must already be set before any fragment attaches, or the !! throws
        // a NullPointerException.
        realm = EdafApplication.realm!!

        if (context is FragmentCallback) {
            callback = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("APPLOG", javaClass.simpleName + " onCreate")

        // The cast throws for any other host type, and the catch turns that into null instead of a
        // crash.
        mainActivity = try {
            activity as MainActivity
        } catch (e: Exception) {
            null
        }

        haveYouSeenTheseActivity = try {
            activity as HaveYouSeenTheseActivity
        } catch (e: Exception) {
            null
        }

        gridLayoutManager = GridLayoutManager(activity, Utils.columnCountGridView)

        (context as BaseActivity).let {
            it.dialogManager?.let { dm ->
                dialogManager = dm
            }

            it._dialogManager?.let { dm ->
                dialogManager2 = dm
            }
            conSessionErrorListener = it.conSessionErrorListener
        }

        BarcodeScannerActivity.Companion.let { scanner ->
            mainActivity?.let { activity ->
                scanner.setMainActivity(activity)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("APPLOG", javaClass.simpleName + " onCreateView")
        viewAppBarBinding = ViewAppBarBinding.inflate(inflater, container, false)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("APPLOG", javaClass.simpleName + " onDestroy")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("APPLOG", javaClass.simpleName + " onDestroyView")
        // Makes the shared app bar visible again in case this screen hid it.
        appBar?.visibility = View.VISIBLE
        callback?.onFragmentDestroyView()
    }

    override fun onPause() {
        super.onPause()
        Log.d("APPLOG", javaClass.simpleName + " onPause")
        // Unregisters the receiver and clears the reference so the next onResume registers a fresh
        // one; with no receiver, nothing happens.
        basketBroadcastReceiver?.let {
            context?.unregisterReceiver(it)
            basketBroadcastReceiver = null
        }
        // Resetting the width forces updateGridColumns to recompute after resume, even if the
        // width has not changed.
        screenWidth = 0
    }

    override fun onResume() {
        super.onResume()
        Log.d("APPLOG", javaClass.simpleName + " onResume")
        if (!embeddedInPhoneUIHolder) {
            setTitle(arguments?.getString(kFragmentTitle))
        }

        // Registers only when no receiver exists, so a second onResume without an onPause does not
        // register twice. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        basketBroadcastReceiver ?: run {
            basketBroadcastReceiver = createBasketReceiver()
            ContextCompat.registerReceiver(
                requireContext(), basketBroadcastReceiver, IntentFilter(
                    BasketManager.getUpdateBasketIntent().action
                ),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        ViewLifecycleLogger.log(ViewLifecycleLogger.ViewLifecycleEvent.DidAppear, javaClass.simpleName)
    }

    override fun onStart() {
        super.onStart()
        Log.d("APPLOG", javaClass.simpleName + " onStart")
    }

    override fun onStop() {
        super.onStop()
        Log.d("APPLOG", javaClass.simpleName + " onStop")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raises this view's z so it draws above sibling views in the same container.
        ViewCompat.setTranslationZ(requireView(), 100f)
        Log.d("APPLOG", javaClass.simpleName + " onViewCreated")
        setupAppBar()
        callback?.onFragmentViewCreated(this)
        // pageName stays "" until the view has been created.
        pageName = javaClass.simpleName
        ViewLifecycleLogger.log(ViewLifecycleLogger.ViewLifecycleEvent.DidLoad, pageName)
    }


    protected fun popBackStack() {
        val navController = findNavController()
        // Index 0 is the graph entry, so a value above 1 means at least one destination sits above
        // the first screen. Entries flagged isParent are never popped from here.
        val currentIndex = navController.currentBackStack.value.size - 1

        if (currentIndex > 1) {
            val bundle = navController.currentBackStack.value[currentIndex].arguments
            // Throws when the top entry has no arguments; onBackLayoutClicked catches that and
            // hides the back button.
            val isParent = bundle!!.getBoolean("isParent", false)
            if (!isParent) {
                navController.popBackStack()
            }
        }
    }


    private fun setupAppBar() {
        this.appBar?.let { appBar ->
            titleTextView = appBar.appBarTitleView
            barLayout = appBar.appBarLayout
            backButton = appBar.backButton
            backLayout = appBar.backLayout

            if (!Utils.isTablet) {
                backButtonForLeft = appBar.backButton
            }
        }

        val navController = findNavController()
        val backStackEntries = navController.currentBackStack.value
        val currentArguments = backStackEntries[backStackEntries.size - 1].arguments
        val isParent = currentArguments?.getBoolean("isParent", false)
        // Reads index 1 unconditionally, so the back stack must hold at least the graph and one
        // destination when the view is created.
        val mainFragment = backStackEntries[1]

        val isParentShowCloseButton = mainFragment.arguments?.getBoolean("isParentShowCloseButton", false)


        backButton?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_arrow_left))

        if (isParent == true || isParentShowCloseButton == true) {
            backButton?.visibility = View.GONE
        } else {
            backButton?.visibility = View.VISIBLE
            // The HaveYouSeenThese bar keeps the activity's own listener, which closes that screen.
            if (haveYouSeenTheseActivity == null) backLayout?.setOnClickListener { onBackLayoutClicked(this, it) }
        }


        // The destination's default "title" below runs after this one and wins when both exist.
        backStackEntries[backStackEntries.size - 1].arguments?.getString("title")?.let {
            setTitle(it)
        }

        val entry = backStackEntries[backStackEntries.size - 1]
        val destinationArguments: Map<String, NavArgument?> = entry.destination.arguments
        val title = destinationArguments.getOrDefault("title", null)
        title?.let { name ->
            name.defaultValue?.let { t ->
                setTitle(t.toString())
            }
        }

        // isParent is null when the top entry has no arguments, and then neither branch runs.
        // Example: showClose true with isParent true shows the X icon; showClose true with
        // isParent false brings back the arrow that the earlier branch hid.
        if (isParentShowCloseButton == true && isParent == true) {
            backButton?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_close_x))
            backButton?.visibility = View.VISIBLE
        } else if (isParentShowCloseButton == true && isParent == false) {
            backButton?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_arrow_left))
            backButton?.visibility = View.VISIBLE
        }
        appBar?.visibility = View.VISIBLE
    }

    /**
     * Any exception from popping, such as missing arguments, hides the back button instead of
     * crashing.
     */
    private fun onBackLayoutClicked(fragment: BaseFragment, view: View) {
        try {
            fragment.popBackStack()
        } catch (e: Exception) {
            fragment.backButton?.visibility = View.GONE
        }
    }


    /**
     * The JvmName annotations prevent a JVM signature clash with the explicit getTitle and
     * setTitle functions below.
     */
    var title: String?
        @JvmName("titleValue") get() = getTitle()
        @JvmName("titleValue") set(value) = setTitle(value)

    fun getTitle(): String? = arguments?.getString(kFragmentTitle)

    /**
     * Storing the title in arguments lets onResume restore it. The bar row is hidden for null or
     * "" and shown otherwise; with null arguments, only the views are updated.
     */
    fun setTitle(value: String?) {
        arguments?.putString(kFragmentTitle, value)
        titleTextView?.text = value
        barLayout?.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Reads only from arguments, not the params field. From API 33 (TIRAMISU), the typed
     * getParcelable overload is used.
     */
    fun getParams(): Direction? {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("params")
        } else {
            arguments?.getParcelable("params", Direction::class.java)
        }
    }

    fun setParams(value: Direction?) {
        params = value
        arguments?.putParcelable("params", value)
    }

    /**
     * Called from the basket receiver on the main thread; lineNo is 0 and the flag is false when
     * the broadcast omits them.
     */
    abstract fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int)

    open val fragmentTag: String
        get() = javaClass.simpleName


    /**
     * Picks the bar in priority order: the HaveYouSeenThese host's bar, then on tablets the right
     * frame when the third back stack entry is the haveYouSeenThese destination (otherwise the
     * left frame or the activity's appBar view), then MainActivity's bar, then a lookup by
     * R.id.appBar.
     */
    val appBar: EdafAppBar?
        get() {
        haveYouSeenTheseActivity?.appBar?.let { return it }

        if (Utils.isTablet) {
            val backStackEntries = findNavController().currentBackStack.value

            return if (backStackEntries.size > 2 && backStackEntries[2].destination.id == R.id.haveYouSeenTheseFragment) {
                mainActivity?.rightFrameBar
            } else {
                mainActivity?.leftFrameBar ?: requireActivity().findViewById(R.id.appBar)
            }
        }

        mainActivity?.appBar?.let { return it }

        return requireActivity().findViewById(R.id.appBar)
    }


    // Recomputes the grid and category column counts from the view width in dp on layout.
    private fun updateGridColumns(onWidthChanged: (Float) -> Unit, fragmentView: View) {
        // The listener stays attached for the view's lifetime and fires on every layout; the width
        // check limits recalculation to real width changes.
        fragmentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Skips the work once the fragment is detached, since requireContext would throw.
                context ?: return
                if (screenWidth == fragmentView.width) return
                screenWidth = fragmentView.width

                val dp = Utils.convertPixelsToDp(fragmentView.width.toFloat(), requireContext())
                // Example: 700 dp gives 2 grid columns and 4 category columns; 320 dp gives 1 and
                // 2. The values are written to shared Utils fields, so other screens read them
                // too.
                Utils.columnCountGridView = if (dp > 900f) 3 else if (dp > 600f) 2 else 1
                Utils.columnCountCategory = if (dp > 900f) 5 else if (dp > 600f) 4 else if (dp > 450f) 3 else if (dp > 300f) 2 else 1

                gridLayoutManager.spanCount = Utils.columnCountGridView
                onWidthChanged(fragmentView.width.toFloat())
            }
        })
    }

    /**
     * Does nothing on phones or before the view exists; refresh receives the width in pixels, not
     * dp.
     */
    fun prepareListByTablet(refresh: (Float) -> Unit) {
        if (Utils.isTablet) {
            view?.let { updateGridColumns({ width -> refresh(width) }, it) }
        }
    }

    private fun createBasketReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val newItemAddedToBasket = intent.getBooleanExtra("newItemAddedToBasket", false)
                val lineNo = intent.getIntExtra("lineNo", 0)
                onReceivedBasketUpdated(newItemAddedToBasket, lineNo)
            }
        }
    }

    interface FragmentCallback {
        fun onFragmentViewCreated(fragment: BaseFragment)
        fun onFragmentDestroyView()
    }

    protected fun presentBarcodeScannerForShowroom() {
        mainActivity?.presentBarcodeScannerForShowroom()
    }

    /**
     * Returns false with no toast when "success" or, on failure, "message" is missing, because
     * getBoolean and getString throw for absent keys. An empty message falls back to the
     * translated "GeneralError".
     */
    open fun checkResponse(response: JSONObject): Boolean {
        return try {
            val success = response.getBoolean("success")
            if (!success) {
                var message = response.getString("message")
                if (message.isEmpty()) {
                    message = TranslationManager.translate("GeneralError")
                }
                dialogManager2.showToast(message, TranslationManager.translate("Close"), true, true)
            }
            success
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * On no connection, shows the translated offline toast and returns false so the caller can
     * skip the request.
     */
    open fun checkNetwork(): Boolean {
        if (!NetworkUtils.isNetworkAvailable(requireContext())) {
            dialogManager2.showToast(
                TranslationManager.translate("NotConnectedToInternetError"),
                TranslationManager.translate("Close"),
                true,
                true
            )
            return false
        }
        return true
    }

    companion object {
        const val Tag = "BaseFragment"
        const val kFragmentTitle = "kFragmentTitle"
        const val kBackButtonEnabled = "kBackButtonEnabled"
    }
}
