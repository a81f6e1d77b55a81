/*
 * Runs a full data sync from the server into the local Realm database behind a progress screen,
 * then closes with RESULT_OK. A check request returns the names of the steps that need data; these
 * go into syncList, and updateNext starts the next one in a fixed priority order. Each step sends
 * one request and writes the response in an async Realm transaction. It then removes its name and
 * calls updateNext again, so only one step runs at a time, and a paged step asks for its next page
 * before handing on. SyncStatus rows, one for the user and one for each step, hold start and
 * completion dates, page and language, so later syncs ask only for changes and can resume. Any
 * failure ends in syncError, which shows a dialog and closes the screen.
 */
package com.aldatix.main.activity

import helpers.NetworkUtils
import helpers.TaskRunner
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.android.volley.Response
import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.base.BaseActivity
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.ConnectionManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Category
import com.aldatix.models.CrossReference
import com.aldatix.models.Customer
import com.aldatix.models.DepositReference
import com.aldatix.models.Item
import com.aldatix.models.ItemLocationInventory
import com.aldatix.models.LastPrice
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.PriceListHeader
import com.aldatix.models.PriceListLine
import com.aldatix.models.SalesHeader
import com.aldatix.models.SalesLine
import com.aldatix.models.SyncStatus
import com.aldatix.models.TodayHeader
import com.aldatix.models.Translation
import com.aldatix.models.UnitOfMeasure
import com.aldatix.models.UserWithoutAccount
import com.aldatix.shared.utils.Utils
import com.aldatix.start.NewLoginActivity
import io.realm.Realm
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import databinding.ActivitySyncBinding
import databinding.ItemSyncMessageBinding

/**
 * Needs a logged-in Utils.user and a non-null EdafApplication.languageCode before onCreate; both
 * are force-unwrapped, and a null throws.
 */
class SyncActivity : BaseActivity() {
    /**
     * Number of step names when the check response arrived, the auto-print step included. It is
     * the divisor for each step's share of the progress bar and is not updated when
     * wipeSalesPrices adds steps.
     */
    private var syncListSize: Int = 0
    /**
     * Incremented on every updateNext call, the final one included, so it counts the steps started
     * so far; it is multiplied by the per-step share to get the cumulative progress.
     */
    private var counter: Int = 0
    /**
     * Copied from EdafApplication.languageCode in onCreate. It is sent with the category request
     * and stored on SyncStatus rows, where a mismatch makes lastSyncTimeBySyncId return 0 and
     * forces a full download.
     */
    private var selectedLanguage: String = ""
    /**
     * Names of the steps still to run. Each step removes its own name only after its data is
     * committed, so the list is exactly the pending work; adds are guarded against duplicates only
     * in wipeSalesPrices.
     */
    private val syncList: ArrayList<String> = arrayListOf<String>()
    /**
     * Maps a step name to its cumulative percentage. updateNext sets the entry just before it
     * starts the step, and the step reads it with !!, so calling a step method without its entry
     * throws.
     */
    private var processList: HashMap<String, Int> = HashMap<String, Int>()
    private lateinit var binding: ActivitySyncBinding
    /**
     * Text view of the newest message row. updateLoadingText assigns it when a new message is
     * shown and reuses it while the same message repeats for later pages.
     */
    private lateinit var tvLoadingMessage: TextView
    /**
     * Shared Volley error handler for every request. It checks for a network first, then sends a
     * 401 status to login, and passes anything else to the generic error dialog.
     */
    private val conErrorListener: Response.ErrorListener = Response.ErrorListener { error ->
        if (!NetworkUtils.isNetworkAvailable(applicationContext)) {
            // Without a network, the dialog's OK closes the screen; no retry is offered.
            _dialogManager?.showMessageDialog(
                title = TranslationManager.translate("Error"),
                message = TranslationManager.translate("NotConnectedToInternetError"),
                okButtonTitle = TranslationManager.translate("OK"),
                isCancelButtonVisible = false,
                handlers = object : DialogManager.DialogHandlers { override fun onOk() { finish() } })
            return@ErrorListener
        }
        try {
            // networkResponse can be null, for example on a timeout. The exception is caught and
            // printed here. Any other failure shows the error dialog.
            if (error.networkResponse.statusCode == 401) {
                // The three flags clear the whole task, so the login screen becomes the only
                // screen; it is started with the UNAUTHORIZED extra set to true.
                val i = Intent(this@SyncActivity, NewLoginActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                i.putExtra("UNAUTHORIZED", true)
                startActivity(i)
                return@ErrorListener
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Reached for any status other than 401 and for errors without a response; the null
        // argument makes syncError show the general error message.
        syncError(null)
    }

    /**
     * Set only when the sync animation asset exists; it finishes the screen once the minimum
     * display time has passed.
     */
    private lateinit var executeAfterTimePassed: Runnable
    /**
     * Stays null when the animation asset is missing. The finish code checks it before it touches
     * timeHandler or executeAfterTimePassed, which are then never initialised.
     */
    private var startTime: Date? = null
    private lateinit var timeHandler: Handler
    /**
     * Label of the last message row. updateLoadingText adds a new row only when a different
     * message arrives, so consecutive pages of one step update the same row.
     */
    private var currentMessage = "Sync"
    /**
     * Spinner icons of all rows shown so far. When a new row is added, every earlier icon is set
     * back to a dot and stops spinning.
     */
    private var images = arrayListOf<AppCompatImageView>()

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySyncBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A null result from assets.list is treated as no assets, which leaves the animation view
        // hidden.
        val assetsList: List<String> = assets.list("")?.toList() ?: emptyList()
        if (assetsList.isNotEmpty()) {
            for (item in assetsList) {
                // Only this asset name enables the animation, the start time and the
                // delayed-finish handler; the loop stops at the first match.
                if (item == "SyncAnimation.json") {
                    // An empty failure listener means a failure to load the animation is ignored.
                    binding.animationView.setFailureListener { _ ->

                    }
                    binding.animationView.visibility = View.VISIBLE
                    binding.animationView.setAnimation(item)
                    // Start of the minimum display window that checkDelete's success path measures
                    // against.
                    startTime = Calendar.getInstance().time
                    this.timeHandler = Handler((Looper.getMainLooper()))
                    this.executeAfterTimePassed = Runnable {
                        finish()
                    }
                    break
                }
            }
        }
        // Consumes every touch, so nothing behind the overlay can be used while the sync runs.
        binding.touchBlocker.setOnTouchListener { _, _ -> true }
        selectedLanguage = EdafApplication.languageCode!!
        // Starts the chain; every later step is driven from network and Realm callbacks.
        getSyncCheck()
    }


    /**
     * Makes sure the user's SyncStatus row exists, works out the date of the last completed sync
     * and asks the server which steps need data. The listener fills syncList, fixes syncListSize
     * and starts the first step.
     */
    private fun getSyncCheck() {
        var listener: Response.Listener<JSONObject?> = Response.Listener { response ->
            try {
                // A false result has already shown the error dialog inside checkResponse, so
                // nothing more happens here.
                val checked = checkResponse(response!!)
                if (checked == true) {
                    val responseBody = response.getJSONArray("responseBody")
                    for (i in 0 until responseBody.length()) {
                        this.syncList.add(responseBody.getString(i))
                    }
                    // Forced unwrap: a missing user or flag throws, is caught below and ends in
                    // the general error dialog.
                    if (Utils.user?.isMultiUserAccount!!) {
                        this.syncList.add("usersWithoutAccount")
                    }
                    // Keeps the start date of an interrupted sync. It is set only when it is 0,
                    // which the finish step writes after a completed run, so a resumed sync still
                    // counts changes from its first start.
                    getRealm()?.executeTransaction { realm ->
                        val syncStatus = realm.where(SyncStatus::class.java).equalTo("syncId", Utils.user?.id).findFirst()
                        if (syncStatus != null && syncStatus.startDate == 0L) {
                            syncStatus.startDate = System.currentTimeMillis() / 1000
                        }
                    }
                    Log.d("SYNC_TRACE", "" + this.syncList)
                    // Added after the server's names and counted in syncListSize; updateNext gives
                    // it the lowest priority, so print jobs are checked after all data steps.
                    this.syncList.add("checkAutoPrintDocuments")
                    // Example: four names from the server and no multi-user flag, plus this one,
                    // give 5, so each step is worth 100 / 5 = 20 percent.
                    this.syncListSize = this.syncList.size
                    updateNext()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                syncError(null)
            }
        }
        val realm = getRealm()
        var syncStatus: SyncStatus? = null
        if (realm != null) {
            // The user's own row is keyed by the user id; the per-step rows are keyed by step
            // names such as "items".
            syncStatus = realm.where(SyncStatus::class.java).equalTo("syncId", Utils.user?.id).findFirst()
        }
        if (syncStatus == null) {
            // No sync status stored for this user yet
            val status = SyncStatus(Utils.user?.id, 0, System.currentTimeMillis() / 1000, 0, selectedLanguage)
            getRealm()?.executeTransaction { realm ->
                realm.copyToRealmOrUpdate(status)
            }
        } else {
            if (syncStatus.syncId != Utils.user?.id) {
                // Stored status belongs to another user
                resetLastSyncDate()
            }
        }
        val user = Utils.user
        // Throws outside any try if the user or its id is null. The stored completed date counts
        // only if it was saved with the current language; otherwise this is 0.
        var lastSyncDate: Long = lastSyncTimeBySyncId(user?.id!!)
        val globalsSyncDate = Utils.getSynValue("lastSyncDate", "")
        // The global value is used only when no date is stored; a non-numeric global value would
        // throw in toLong.
        if (globalsSyncDate != "" && lastSyncDate == 0.toLong()) {
            lastSyncDate = globalsSyncDate.toLong()
        }
        // The check sends the overall date; each step later sends its own date from its own
        // SyncStatus row.
        ConnectionManager.get("syncs/check?lastSyncDate=" + lastSyncDate, listener, conErrorListener)
    }

    /**
     * Page to resume from: the page stored after the step's last committed page, or 1 when the
     * step has no row. That page was already written, so a resumed step requests it again.
     */
    private fun lastPageBySyncId(syncId: String?): Int {
        val realm = getRealm()
        val syncStatus = realm?.where(SyncStatus::class.java)?.equalTo("syncId", syncId)?.findFirst()
        return syncStatus?.page ?: 1
    }

    /**
     * Date to send as lastSyncDate for a step. An existing row counts only if it was saved in the
     * current language; a row in another language gives 0, a full download. With no row, a new one
     * is created from the user's completed date, so the step starts from the same date as the
     * whole sync. With neither row, the result is 0.
     */
    private fun lastSyncTimeBySyncId(syncId: String?): Long {
        val realm = getRealm()
        val syncStatus = realm?.where(SyncStatus::class.java)?.equalTo("syncId", syncId)?.findFirst()
        if (syncStatus != null) {
            if (syncStatus.language == selectedLanguage) {
                return syncStatus.completedDate
            }
        } else {
            val realmStatus = getRealm()?.where(SyncStatus::class.java)?.equalTo("syncId", Utils.user?.id)?.findFirst()
            realmStatus?.let {
                val status = SyncStatus(syncId, it.completedDate, 0, 0, selectedLanguage)
                getRealm()?.executeTransaction { realm ->
                    realm.copyToRealmOrUpdate(status)
                }
                return it.completedDate
            }
        }
        return 0
    }

    /**
     * Categories are always downloaded whole for the app code and language, with no last sync
     * date.
     */
    private fun syncCategories( ) {
        updateLoadingText(TranslationManager.translate("GettingCategories"),0,0, processList["categories"]!!)
        val listener: Response.Listener<JSONObject?> = Response.Listener { obj ->
            syncCategoriesResponse(this@SyncActivity,obj)
        }
        ConnectionManager.get("categories?appCode=" + Utils.appCode.toString() + "&language=" + selectedLanguage, listener, conErrorListener)
    }
    /**
     * Deletes and re-creates every category in one async transaction, so readers never see a
     * half-empty table; the success callback marks the step done and moves on.
     */
    private fun syncCategoriesResponse(activity: SyncActivity, obj: JSONObject?) {
        try {
            val checked = activity.checkResponse(obj!!)

            if (checked == true) {
                val items = obj.getJSONArray("responseBody")

                // The write block runs on Realm's background thread; the success and error
                // callbacks come back on this thread, where updateNext and the dialogs run.
                activity.getRealm()?.executeTransactionAsync(
                    { realm ->
                        realm.where(Category::class.java).findAll().deleteAllFromRealm()
                        realm.createOrUpdateAllFromJson(Category::class.java, items)
                    },
                    {
                        // Completion is recorded before the name is removed, so a crash between
                        // the two at worst repeats this step.
                        activity.syncCompletedBySyncId("categories")
                        activity.syncList.remove("categories")
                        activity.updateNext()
                        Log.d("realmCategories", activity.getRealm()?.where(Category::class.java)?.findAll().toString())
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)
        }
    }
    /**
     * Marks a step done by writing its row with the completed date set to the start date of the
     * current overall sync. The next run therefore asks for changes since this run began, and
     * changes made while it ran are not missed. The other two numbers are written as 0 and the
     * language is taken from EdafApplication.languageCode. If the user row is missing, !! throws.
     */
    private fun syncCompletedBySyncId(syncId: String?) {
        val realmStatus = getRealm()?.where(SyncStatus::class.java)?.equalTo("syncId", Utils.user?.id)?.findFirst()
        val status = SyncStatus(syncId, realmStatus!!.startDate, 0, 0, EdafApplication.languageCode!!)
        // The transaction is opened and committed by hand; if copyToRealmOrUpdate throws, the
        // transaction stays open until syncError commits it before showing its dialog.
        getRealm()?.beginTransaction()
        getRealm()?.copyToRealmOrUpdate(status)
        getRealm()?.commitTransaction()
    }
    /**
     * Cross references have no last sync date: the full set is fetched and the table rebuilt every
     * time.
     */
    private fun syncCrossReferences(  ) {
        updateLoadingText(
            TranslationManager.translate("GettingItemCrossReferences"),
            0,
            0,
            processList["crossReferences"]!!
        )
        val listener: Response.Listener<JSONObject?> = Response.Listener { obj ->
            syncCrossReferencesResponse(this@SyncActivity,obj)
        }
        ConnectionManager.get("crossreferences", listener, conErrorListener)

    }
    private fun syncCrossReferencesResponse(activity: SyncActivity, obj: JSONObject?) {
        try {
            val checked = activity.checkResponse(obj!!)

            if (checked == true) {
                val items = obj.getJSONArray("responseBody")

                activity.getRealm()?.executeTransactionAsync(
                    { realm ->
                        realm.where(CrossReference::class.java).findAll().deleteAllFromRealm()
                        for (i in 0 until items.length()) {
                            val `object` = items.getJSONObject(i)
                            val barcode = `object`.getString("barcode")
                            val unitOfMeasureCode = `object`.getString("unitOfMeasureCode")
                            val itemId = `object`.getString("itemId")
                            // Items run before cross references in updateNext, so the links can be
                            // resolved; an unknown itemId leaves the link null, but the row is
                            // still stored.
                            val item = realm.where(Item::class.java).equalTo("id", itemId).findFirst()

                            // Rows with an empty barcode are dropped.
                            if (barcode != "") {

                                val tmpCrossRef = CrossReference(item, unitOfMeasureCode, `object`.getString("itemId"))
                                tmpCrossRef.barcode = barcode
                                // The table was emptied at the start of this transaction, so every
                                // row written here is new.
                                realm.insert(tmpCrossRef)

                            }
                        }
                    },
                    {
                        activity.syncCompletedBySyncId("crossReferences")
                        activity.syncList.remove("crossReferences")
                        activity.updateNext()
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)
        }
    }
    /**
     * Asks for the ids of items deleted on the server since this step's last sync; the label
     * reuses the items text.
     */
    private fun syncDeletedItems( ) {
        updateLoadingText(TranslationManager.translate("GettingItems"),0,0, processList["deletedItems"]!!)
        val listener: Response.Listener<JSONObject?> = Response.Listener { obj ->
            syncDeletedItemsResponse(this@SyncActivity,obj)

        }
        ConnectionManager.get("items/deleted?lastSyncDate=" + lastSyncTimeBySyncId("deletedItems"), listener, conErrorListener)
    }
    private fun syncDeletedItemsResponse(activity: SyncActivity,obj: JSONObject?) {
        try {
            val checked = activity.checkResponse(obj!!)

            if (checked == true) {
                val items = obj.getJSONArray("responseBody")

                activity.getRealm()?.executeTransactionAsync(
                    { realm ->
                        for (i in 0 until items.length()) {
                            val id = items.getString(i)
                            // Ids not stored locally are skipped; each found item is removed, with
                            // its sales lines, through deleteItem inside this transaction.
                            val item = realm.where(Item::class.java).equalTo("id", id).findFirst()
                            if (item != null) {
                                activity.deleteItem(item,realm)
                            }
                        }
                    },
                    {
                        activity.syncCompletedBySyncId("deletedItems")
                        activity.syncList.remove("deletedItems")
                        activity.updateNext()
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)
        }
    }
    /**
     * Deleted price list lines come as ids that are matched against systemId, not id.
     */
    private fun syncDeletedPriceListLines( ) {
        updateLoadingText(TranslationManager.translate("GettingPrices"),0,0, processList["deletedPriceListLines"]!!)
        val listener: Response.Listener<JSONObject?> = Response.Listener { obj ->
            syncDeletedPriceListLinesResponse(this@SyncActivity,obj)
        }
        ConnectionManager.get("priceLists/deletedLines?lastSyncDate=" + lastSyncTimeBySyncId("deletedPriceListLines"), listener, conErrorListener)
    }
    private fun syncDeletedPriceListLinesResponse(activity: SyncActivity, obj: JSONObject?) {
        try {
            val checked = activity.checkResponse(obj!!)

            if (checked == true) {
                val items = obj.getJSONArray("responseBody")

                activity.getRealm()?.executeTransactionAsync(
                    { realm ->
                        for (i in 0 until items.length()) {
                            val id = items.getString(i)
                            // A line that is not stored locally gives null and is skipped by the
                            // safe call.
                            val item = realm.where(PriceListLine::class.java).equalTo("systemId", id).findFirst()
                            item?.deleteFromRealm()
                        }
                    },
                    {
                        activity.syncCompletedBySyncId("deletedPriceListLines")
                        activity.syncList.remove("deletedPriceListLines")
                        activity.updateNext()
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)
        }
    }
    /**
     * Deposit references have no last sync date: the table is rebuilt from the full set each time.
     */
    private fun syncDepositReferences(  ) {
        updateLoadingText(
            TranslationManager.translate("GettingItemDepositReferences"),
            0,
            0,
            processList["depositReferences"]!!
        )
        val listener: Response.Listener<JSONObject?> = Response.Listener { obj ->
            syncDepositReferencesResponse(this@SyncActivity,obj)

        }
        ConnectionManager.get("depositReferences", listener, conErrorListener)
    }
    private fun syncDepositReferencesResponse(activity: SyncActivity,obj: JSONObject?) {
        try {
            val checked = activity.checkResponse(obj!!)

            if (checked == true) {
                val items = obj.getJSONArray("responseBody")

                activity.getRealm()?.executeTransactionAsync(
                    { realm ->
                        realm.where(DepositReference::class.java).findAll().deleteAllFromRealm()
                        for (i in 0 until items.length()) {
                            val `object` = items.getJSONObject(i)
                            // Items are synced before this step, so the deposit item and the item
                            // can be found by id.
                            val depositItem =realm.where(Item::class.java).equalTo("id", `object`.getString("depositItemId")).findFirst()
                            val item =realm.where(Item::class.java).equalTo("id", `object`.getString("itemId")).findFirst()
                            val unitOfMeasure = realm.where(UnitOfMeasure::class.java).equalTo("id", `object`.getString("unitOfMeasureId")).findFirst()

                            // A reference is stored only when its deposit item, its item and its
                            // unit of measure all exist locally; otherwise it is dropped.
                            if (depositItem != null && item != null && unitOfMeasure != null) {
                                val depositReference = DepositReference()
                                depositReference.unitOfMeasure = unitOfMeasure
                                depositReference.item = item
                                depositReference.deopositItem = depositItem
                                depositReference.id = `object`.getString("id")
                                depositReference.unitOfMeasureCode = `object`.getString("unitOfMeasureCode")
                                depositReference.itemId = `object`.getString("itemId")
                                depositReference.depositItemId = `object`.getString("depositItemId")
                                depositReference.unitOfMeasureId = `object`.getString("unitOfMeasureId")
                                // depositQuantity is read as a double and quantity as an int;
                                // getInt truncates a fractional value, so 2.5 is stored as 2.
                                depositReference.depositQuantity = `object`.getDouble("depositQuantity")
                                depositReference.quantity = `object`.getInt("quantity")
                                realm.copyToRealmOrUpdate(depositReference)
                            }
                        }
                    },
                    {
                        activity.syncCompletedBySyncId("depositReferences")
                        activity.syncList.remove("depositReferences")
                        activity.updateNext()
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)
        }
    }

    /**
     * Common end of every failure: any transaction left open on the activity's realm is committed,
     * then an error dialog appears whose OK closes the screen. Steps already committed keep their
     * data, and their SyncStatus rows let the next sync carry on from there.
     */
    private fun syncError(msg: String?) {
        // The !! throws if getRealm returns null.
        if (getRealm()?.isInTransaction!!) {
            getRealm()?.commitTransaction()
        }
        var message = msg
        if (message == null) {
            message = Utils.GENERAL_ERROR_MESSAGE
        }
        _dialogManager?.showMessageDialog(
            title = TranslationManager.translate("Error"),
            message = message,
            okButtonTitle = TranslationManager.translate("OK"),
            isCancelButtonVisible = false,
            handlers = object : DialogManager.DialogHandlers { override fun onOk() {
                finish()
            } })

    }


    /**
     * Paged, 50 items per page, starting from the stored page. The label row is added here only
     * when the call starts at page 1; later pages update it from the success callback.
     */
    private fun syncInventory(  pageNo: Int) {
        if (pageNo == 1) {
            updateLoadingText(TranslationManager.translate("GettingInventory"),0,0, processList["inventory"]!!)
        }
        val listener: Response.Listener<JSONObject?> = Response.Listener { obj ->
            syncInventoryResponse(this@SyncActivity,pageNo,obj)
        }
        ConnectionManager.get("items/inventory?pageNumber=" + pageNo + "&pageSize=" + 50 + "&lastSyncDate=" + lastSyncTimeBySyncId("inventory"), listener, conErrorListener)

    }
    private fun syncInventoryResponse(activity: SyncActivity, pageNo: Int, obj: JSONObject?){
        try {
            val checked = activity.checkResponse(obj!!)

            if (checked == true) {
                val responseBody = obj.getJSONObject("responseBody")
                val hasNextPage = responseBody.getBoolean("hasNextPage")
                val pageCount = responseBody.getInt("pageCount")
                val currentPage = responseBody.getInt("pageNumber")
                val items = responseBody.getJSONArray("items")

                activity.getRealm()?.executeTransactionAsync(
                    { realm ->
                        for (i in 0 until items.length()) {
                            val inventory = items.get(i) as JSONObject
                            val realmItem = realm
                                .where(Item::class.java)
                                .equalTo("id", inventory.getString("id"))
                                .findFirst()

                            // Only items already stored are updated; inventory for unknown ids is
                            // dropped. realmItem is managed, so setting its fields inside the
                            // transaction already writes them.
                            if (realmItem != null) {
                                realmItem.inventoryStatus = inventory.getInt("inventoryStatus")
                                realmItem.inventoryQuantity = inventory.getInt("inventoryQuantity")
                                realm.copyToRealmOrUpdate(realmItem)
                            }
                        }
                    },
                    {
                        // The server's hasNextPage decides, not a comparison of pageNumber with
                        // pageCount. Before the next page is requested, the step row stores the
                        // page just committed, so an interrupted run resumes there.
                        if (hasNextPage) {

                            activity.getRealm()?.executeTransaction { realm ->
                                val syncStatus = realm.where(SyncStatus::class.java).equalTo("syncId", "inventory").findFirst()
                                syncStatus?.page = currentPage
                            }
                            // Example: pageCount 4 and pageNo 2 give (2 * 100) / 4 = 50, shown as
                            // GettingInventory with 50 percent on the current row.
                            updateLoadingText(TranslationManager.translate("GettingInventory"),pageCount,pageNo, processList["inventory"]!!)
                            // The next page is requested from the success callback, so pages are
                            // written strictly one after another.
                            syncInventory(currentPage + 1)
                        } else {
                            // Passing pageCount for both gives 100, which is outside 1..99, so the
                            // row shows the plain label.
                            updateLoadingText(TranslationManager.translate("GettingInventory"),pageCount,pageCount, processList["inventory"]!!)
                            syncCompletedBySyncId("inventory")
                            activity.syncList.remove("inventory")
                            activity.updateNext()
                        }
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)
        }
    }

    /**
     * Items are paged 1000 at a time from the stored page. The label row is added here only when
     * the call starts at page 0; otherwise the success callback updates it.
     */
    @SuppressLint("SetTextI18n")
    private fun syncItems( pageNo: Int) {
        if (pageNo == 0) {
            updateLoadingText(TranslationManager.translate("GettingItems"),0,0, processList["items"]!!)
        }
        val listener: Response.Listener<JSONObject?> = Response.Listener { obj ->
            syncItemsResponse(this@SyncActivity,pageNo,obj)
        }
        // The excludeDeletedItems parameter is always true; deletions are handled by the
        // deletedItems step, which removes local items by id.
        ConnectionManager.get("items?pageNumber=" + pageNo + "&pageSize=" + 1000 + "&lastSyncDate=" + lastSyncTimeBySyncId("items") + "&excludeDeletedItems=true", listener, conErrorListener)
    }
    private fun syncItemsResponse(activity: SyncActivity, pageNo: Int, obj: JSONObject?) {
        try {
            val checked = activity.checkResponse(obj!!)
            if (checked == true) {
                val responseBody = obj.getJSONObject("responseBody")
                val hasNextPage = responseBody.getBoolean("hasNextPage")
                val pageCount = responseBody.getInt("pageCount")
                val currentPage = responseBody.getInt("pageNumber")
                val items = responseBody.getJSONArray("items")

                // createOrUpdateAllFromJson merges by primary key: new items are created and
                // existing ones updated.
                activity.getRealm()?.executeTransactionAsync(
                    { realm -> realm.createOrUpdateAllFromJson(Item::class.java, items) },
                    {
                        if (hasNextPage) {
                            activity.getRealm()?.executeTransaction { realm ->
                                val syncStatus = realm.where(SyncStatus::class.java).equalTo("syncId", "items").findFirst()
                                syncStatus?.page = currentPage
                            }
                            updateLoadingText(TranslationManager.translate("GettingItems"),pageCount,pageNo, processList["items"]!!)
                            syncItems(currentPage + 1)
                        } else {
                            // After the last page, the search texts of the items from
                            // Item.getItemsQuery are rebuilt in one synchronous transaction on
                            // this thread.
                            activity.getRealm()?.executeTransaction{
                                val query = Item.getItemsQuery(activity.getRealm()!!, true)
                                val result = query?.findAll()
                                result?.forEach { item ->
                                    item?.setSearch()
                                    item?.setSearchInMultipleLanguageText()
                                }
                            }
                            updateLoadingText(TranslationManager.translate("GettingItems"),pageCount,pageCount, processList["items"]!!)
                            syncCompletedBySyncId("items")
                            activity.syncList.remove("items")
                            activity.updateNext()
                            Log.d("realmItems", activity.getRealm()?.where(Item::class.java)?.findAll().toString())

                        }
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)
        }
    }


    /**
     * Paged, 10000 prices per page, from the stored page; the label row is added only when the
     * call starts at page 1.
     */
    @SuppressLint("SetTextI18n")
    private fun syncLastPrices( pageNo: Int) {
        if (pageNo == 1) {
            updateLoadingText(TranslationManager.translate("GettingLastPrices"),0,0, processList["lastPrices"]!!)
        }
        val listener: Response.Listener<JSONObject?> = Response.Listener { obj ->
            syncLastPricesResponse(this@SyncActivity,pageNo,obj)
        }

        // The step runs only when the app setting's itemLastPriceType is not 0; otherwise it is
        // dropped without a request, a label or a SyncStatus update. A missing appSetting throws
        // at the !!.
        if (Utils.appSetting?.itemLastPriceType!! != 0) {
            ConnectionManager.get("items/latestPrices?pageNumber=" + pageNo + "&pageSize=" + 10000 + "&lastSyncDate=" + lastSyncTimeBySyncId("lastPrices"), listener, conErrorListener)
        } else {
            syncList.remove("lastPrices")
            updateNext()
        }
    }

    private fun syncLastPricesResponse(activity: SyncActivity,pageNo: Int, obj: JSONObject?) {
        try {
            val checked = activity.checkResponse(obj!!)

            if (checked == true) {
                val responseBody = obj.getJSONObject("responseBody")
                val hasNextPage = responseBody.getBoolean("hasNextPage")
                val pageCount = responseBody.getInt("pageCount")
                val currentPage = responseBody.getInt("pageNumber")
                val items = responseBody.getJSONArray("prices")

                activity.getRealm()?.executeTransactionAsync(
                    { realm ->
                        realm.createOrUpdateAllFromJson(LastPrice::class.java, items)
                    },
                    {
                        if (hasNextPage) {

                            activity.getRealm()?.executeTransaction { realm ->
                                val syncStatus = realm.where(SyncStatus::class.java).equalTo("syncId", "lastPrices").findFirst()
                                syncStatus?.page = currentPage
                            }
                            updateLoadingText(TranslationManager.translate("GettingLastPrices"),pageCount,pageNo, processList["lastPrices"]!!)
                            syncLastPrices(currentPage + 1)
                        } else {
                            updateLoadingText(TranslationManager.translate("GettingLastPrices"),pageCount,pageCount, processList["lastPrices"]!!)
                            syncCompletedBySyncId("lastPrices")
                            activity.syncList.remove("lastPrices")
                            activity.updateNext()
                        }
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)
        }
    }
    private fun syncLikedItems( ) {
        updateLoadingText(TranslationManager.translate("GettingUserLikedItems"),0,0, processList["userLikedItems"]!!)
        val listener: Response.Listener<JSONObject?> = Response.Listener { obj ->
                syncLikedItemsResponse(this@SyncActivity,obj)
        }

        ConnectionManager.get("items/likes", listener, conErrorListener)
    }
    /**
     * Liked flags are rebuilt, not merged: every item is cleared first, then only the ids in the
     * response are set.
     */
    private fun syncLikedItemsResponse(activity: SyncActivity, obj: JSONObject?) {
        try {
            val checked = activity.checkResponse(obj!!)

            if (checked == true) {
                val items = obj.getJSONArray("responseBody")
                // The ids are copied into a String array for Realm's in query on the item primary
                // key.
                val itemsString = Array(items.length()) { "" }

                for (i in 0 until items.length()) {
                    val id = items.getString(i)
                    itemsString[i] = id
                }

                activity.getRealm()?.executeTransactionAsync(
                    { realm ->
                        realm.where(Item::class.java).findAll().setBoolean("isLiked", false)
                        // Both writes run in one transaction, so the cleared state is never
                        // visible on its own.
                        realm.where(Item::class.java).`in`(Item.primaryKey, itemsString).findAll().setBoolean("isLiked", true)
                    },
                    {
                        activity.syncCompletedBySyncId("userLikedItems")
                        activity.syncList.remove("userLikedItems")
                        activity.updateNext()
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)

        }
    }
    /**
     * Same paging pattern as inventory, 100 rows per page, with the response handler written
     * inline.
     */
    private fun syncLocationInventory(   pageNo: Int ) {
        if (pageNo == 1) {
            updateLoadingText(TranslationManager.translate("GettingInventory"),0,0, processList["locationInventory"]!!)
        }
        val listener = Response.Listener<JSONObject?> { obj ->
            try {
                val checked = checkResponse(obj!!)

                if (checked == true) {
                    val responseBody = obj.getJSONObject("responseBody")
                    val hasNextPage = responseBody.getBoolean("hasNextPage")
                    val pageCount = responseBody.getInt("pageCount")
                    val currentPage = responseBody.getInt("pageNumber")
                    val items = responseBody.getJSONArray("itemLocationInventory")

                    getRealm()?.executeTransactionAsync(
                        { realm ->
                            realm.createOrUpdateAllFromJson(ItemLocationInventory::class.java, items)
                        },
                        {
                            if (hasNextPage) {
                                getRealm()?.executeTransaction { realm ->
                                    val syncStatus = realm.where(SyncStatus::class.java).equalTo("syncId", "locationInventory").findFirst()
                                    syncStatus?.page = currentPage
                                }
                                updateLoadingText(TranslationManager.translate("GettingInventory"),pageCount,pageNo, processList["locationInventory"]!!)
                                syncLocationInventory( pageNo = currentPage + 1)
                            } else {
                                updateLoadingText(TranslationManager.translate("GettingInventory"),pageCount,pageCount, processList["locationInventory"]!!)
                                syncCompletedBySyncId("locationInventory")
                                syncList.remove("locationInventory")
                                updateNext()
                            }
                        },
                        { error ->
                            syncError(error.localizedMessage)
                        }
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                syncError(null)
            }
        }
        ConnectionManager.get("items/locations/inventory?pageNumber=" + pageNo + "&pageSize=" + 100 + "&lastSyncDate=" + lastSyncTimeBySyncId("locationInventory"), listener, conErrorListener)
    }

    /**
     * Campaigns carry no last sync date, so every run downloads them all, 100 headers per page.
     */
    private fun syncPreOrderCampaigns( pageNo: Int) {
        if (pageNo == 1) {
            updateLoadingText(TranslationManager.translate("GettingCampaigns"),0,0, processList["preorderCampaigns"]!!)
        }
        val listener: Response.Listener<JSONObject?> = Response.Listener { obj ->
            syncPreOrderCampaignsResponse(this@SyncActivity,pageNo,obj)
        }

        ConnectionManager.get("campaigns/preOrders?pageNumber=" + pageNo + "&pageSize=" + 100, listener, conErrorListener)

    }
    private fun syncPreOrderCampaignsResponse(activity: SyncActivity, pageNo: Int, obj: JSONObject?) {
        try {
            val checked = activity.checkResponse(obj!!)

            if (checked == true) {
                val responseBody = obj.getJSONObject("responseBody")
                val items = responseBody.getJSONArray("preOrderCampaignHeaders")
                val pageCount = responseBody.getInt("pageCount")
                val currentPage = responseBody.getInt("pageNumber")
                val hasNextPage = responseBody.getBoolean("hasNextPage")

                activity.getRealm()?.executeTransactionAsync(
                    { realm ->
                        if (currentPage == 1) {
                            // The clearing happens in the same transaction as page 1's writes, so
                            // the old campaigns stay visible until the first new page is
                            // committed; a run resumed at a later page skips it.
                            realm.where(PreOrderCampaignHeader::class.java).findAll().deleteAllFromRealm()
                            realm.where(PreOrderCampaignLine::class.java).findAll().deleteAllFromRealm()
                        }
                        realm.createOrUpdateAllFromJson(PreOrderCampaignHeader::class.java, items)
                    },
                    {
                        if (hasNextPage) {
                            activity.getRealm()?.executeTransaction { realm ->
                                val syncStatus = realm.where(SyncStatus::class.java).equalTo("syncId", "preorderCampaigns").findFirst()
                                syncStatus?.page = currentPage
                            }
                            updateLoadingText(TranslationManager.translate("GettingCampaigns"),pageCount,pageNo, processList["preorderCampaigns"]!!)
                            // The next page here is the requested pageNo + 1, while the other
                            // paged steps use the server's pageNumber + 1.
                            syncPreOrderCampaigns(pageNo + 1)
                        } else {
                            updateLoadingText(TranslationManager.translate("GettingCampaigns"),pageCount,pageCount, processList["preorderCampaigns"]!!)
                            syncCompletedBySyncId("preorderCampaigns")
                            activity.syncList.remove("preorderCampaigns")
                            activity.updateNext()
                        }
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)

        }
    }

    /**
     * Price list headers are paged 1000 at a time and downloaded only when changed since this
     * step's last sync; the label row is added only when the call starts at page 0.
     */
    private fun syncPriceListHeaders( pageNo: Int) {
        if (pageNo == 0) {
            updateLoadingText(TranslationManager.translate("GettingPrices"),0,0, processList["priceListHeaders"]!!)
        }
        val listener: Response.Listener<JSONObject?> = Response.Listener { obj ->
            syncPriceListHeadersResponse(this@SyncActivity,pageNo,obj)
        }
        ConnectionManager.get("priceLists/headers?pageNumber=" + pageNo + "&pageSize=" + 1000 + "&lastSyncDate=" + lastSyncTimeBySyncId("priceListHeaders"), listener, conErrorListener)
    }
    private fun syncPriceListHeadersResponse(activity: SyncActivity, pageNo: Int, obj: JSONObject?) {
        try {
            val checked = activity.checkResponse(obj!!)

            if (checked == true) {
                val responseBody = obj.getJSONObject("responseBody")
                val hasNextPage = responseBody.getBoolean("hasNextPage")
                val pageCount = responseBody.getInt("pageCount")
                val currentPage = responseBody.getInt("pageNumber")
                val items = responseBody.getJSONArray("list")

                activity.getRealm()?.executeTransactionAsync(
                    { realm ->
                        realm.createOrUpdateAllFromJson(PriceListHeader::class.java, items)
                    },
                    {
                        if (hasNextPage) {
                            activity.getRealm()?.executeTransaction { realm ->
                                val syncStatus = realm.where(SyncStatus::class.java).equalTo("syncId", "priceListHeaders").findFirst()
                                syncStatus?.page = currentPage
                            }
                            updateLoadingText(TranslationManager.translate("GettingPrices"),pageCount,pageNo, processList["priceListHeaders"]!!)
                            syncPriceListHeaders(currentPage + 1)
                        } else {
                            updateLoadingText(TranslationManager.translate("GettingPrices"),pageCount,pageCount, processList["priceListHeaders"]!!)

                            syncCompletedBySyncId("priceListHeaders")
                            activity.syncList.remove("priceListHeaders")
                            activity.updateNext()
                        }
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)
        }
    }
    /**
     * Price list lines follow the same pattern as the headers, incremental and 1000 per page, with
     * their own SyncStatus row.
     */
    private fun syncPriceListLines( pageNo: Int) {
        if (pageNo == 0) {
            updateLoadingText(TranslationManager.translate("GettingPrices"),0,0, processList["priceListLines"]!!)
        }
        val listener: Response.Listener<JSONObject?> = Response.Listener { obj ->
            syncPriceListLinesResponse(activity = this@SyncActivity,pageNo ,obj)
        }
        ConnectionManager.get("priceLists/lines?pageNumber=" + pageNo + "&pageSize=" + 1000 + "&lastSyncDate=" + lastSyncTimeBySyncId("priceListLines"), listener, conErrorListener)

    }
    private fun syncPriceListLinesResponse(activity: SyncActivity, pageNo: Int, obj: JSONObject?) {
        try {
            val checked = activity.checkResponse(obj!!)

            if (checked == true) {
                val responseBody = obj.getJSONObject("responseBody")
                val hasNextPage = responseBody.getBoolean("hasNextPage")
                val pageCount = responseBody.getInt("pageCount")
                val currentPage = responseBody.getInt("pageNumber")
                val items = responseBody.getJSONArray("list")

                activity.getRealm()?.executeTransactionAsync(
                    { realm ->
                        realm.createOrUpdateAllFromJson(PriceListLine::class.java, items)
                    },
                    {
                        if (hasNextPage) {
                            activity.getRealm()?.executeTransaction { realm ->
                                val syncStatus = realm.where(SyncStatus::class.java).equalTo("syncId", "priceListLines").findFirst()
                                syncStatus?.page = currentPage
                            }
                            updateLoadingText(TranslationManager.translate("GettingPrices"),pageCount,pageNo, processList["priceListLines"]!!)
                            syncPriceListLines(currentPage + 1)
                        } else {
                            updateLoadingText(TranslationManager.translate("GettingPrices"),pageCount,pageCount, processList["priceListLines"]!!)
                            syncCompletedBySyncId("priceListLines")
                            activity.syncList.remove("priceListLines")
                            activity.updateNext()
                        }
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)
        }
    }

    /**
     * Uses the campaigns label. The set is replaced whole, and, as the request sends no date, no
     * SyncStatus row is written for this step.
     */
    private fun syncTodayHeaders( ) {
        updateLoadingText(TranslationManager.translate("GettingCampaigns"),0,0, processList["todayHeaders"]!!)
        val listener = Response.Listener<JSONObject?> { obj ->
            syncTodayHeadersResponse(this@SyncActivity,obj)

        }
        ConnectionManager.get("todayHeaders", listener, conErrorListener)
    }
    private fun syncTodayHeadersResponse(activity: SyncActivity,obj: JSONObject?) {
        try {
            val checked = activity.checkResponse(obj!!)

            if (checked == true) {
                val items = obj.getJSONArray("responseBody")

                activity.getRealm()?.executeTransactionAsync(
                    { realm ->
                        realm.where(TodayHeader::class.java).findAll().deleteAllFromRealm()
                        realm.createOrUpdateAllFromJson(TodayHeader::class.java, items)
                    },
                    {
                        activity.syncList.remove("todayHeaders")
                        activity.updateNext()
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)
        }
    }
    /**
     * Only present in syncList for multi-user accounts, where getSyncCheck adds it.
     */
    private fun syncUsersWithoutAccount( ) {
        updateLoadingText(TranslationManager.translate("GettingUsersWithoutAccount"),0,0, processList["usersWithoutAccount"]!!)
        val listener = Response.Listener<JSONObject?> { obj ->
            syncUsersWithoutAccountResponse(this@SyncActivity,obj)
        }
        ConnectionManager.get("usersWithoutAccount", listener, conErrorListener)
    }
    private fun syncUsersWithoutAccountResponse(activity: SyncActivity,obj: JSONObject?) {
        try {
            val checked = activity.checkResponse(obj!!)

            if (checked == true) {
                val items = obj.getJSONArray("responseBody")

                activity.getRealm()?.executeTransactionAsync(
                    { realm ->
                        realm.where(UserWithoutAccount::class.java).findAll().deleteAllFromRealm()
                        realm.createOrUpdateAllFromJson(UserWithoutAccount::class.java, items)
                    },
                    {
                        // Like todayHeaders, this step always replaces the whole set.
                        activity.syncList.remove("usersWithoutAccount")
                        activity.updateNext()
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)
        }
    }
    /**
     * With auto print on, the rep's waiting print jobs are listed and each one downloaded (saved
     * and marked printed in the background). The sync goes on without waiting for the downloads.
     */
    private fun checkAutoPrintDocuments() {
        // Whatever getDocumentListToPrint returns, null jobs included, and with its second value
        // ignored, the step is removed and the chain goes on.
        if (Utils.currentUser?.autoPrintStatus == true) {
            Utils.apiRequest.getDocumentListToPrint { printJobs, _ ->
                printJobs?.let { Utils.downloadDocumentList(it) }
                syncList.remove("checkAutoPrintDocuments")
                updateNext()
            }
        } else {
            syncList.remove("checkAutoPrintDocuments")
            updateNext()
        }
    }
    /**
     * Translations are merged by primary key and never cleared; TranslationManager's cache is
     * refreshed only at the end, in checkDelete's success path.
     */
    private fun syncTranslations( ) {
        updateLoadingText(TranslationManager.translate("GettingTranslations"),0,0, processList["translations"]!!)
        val listener = Response.Listener<JSONObject?> { obj ->
            syncTranslationsResponse(this@SyncActivity,obj)
        }

        ConnectionManager.get("translations", listener, conErrorListener)
    }
    private fun syncTranslationsResponse(activity:SyncActivity,obj: JSONObject?) {
        try {
            val checked = activity.checkResponse(obj!!)

            if (checked == true) {
                val items = obj.getJSONArray("responseBody")

                activity.getRealm()?.executeTransactionAsync(
                    { realm -> realm.createOrUpdateAllFromJson(Translation::class.java, items) },
                    {
                        activity.syncCompletedBySyncId("translations")
                        activity.syncList.remove("translations")
                        activity.updateNext()
                    },
                    { error ->
                        activity.syncError(error.localizedMessage)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.syncError(null)
        }
    }

    /**
     * Shows a step's label and progress. count and pageNo give the within-step page percentage,
     * and completedProgress is the cumulative value for the bar, taken from processList.
     */
    @SuppressLint("SetTextI18n", "UseCompatLoadingForDrawables")
    fun updateLoadingText(message: String, count: Int = 1, pageNo: Int = -1, completedProgress: Int) {
        var count2 = count
        // A zero page count becomes 1 to avoid dividing by zero; callers pass 0 and 0 at the start
        // of a step, which gives 0 / 1 = 0 and the plain label.
        if (count2 == 0) {
            count2 = 1;
        }
        val percentage = (pageNo * 100) / count2

        // The same message as the current row only refreshes that row's text. The percentage is
        // appended only between 1 and 99, so 0 at the start and 100 at the end show the plain
        // label.
        if (message == currentMessage || currentMessage == ""){
            tvLoadingMessage.text = percentage.takeIf { it in 1..99 }?.let {
                "$currentMessage " + "(${Utils.getNumberWithPercentageSign(percentage)})"
            } ?: run {
                currentMessage
            }
        }
        else{

            // A different message adds a new row below the earlier ones, and that row's text view
            // becomes the one later pages update.
            var messageBinding = ItemSyncMessageBinding.inflate(layoutInflater)
            tvLoadingMessage = messageBinding.tvMessage
            val loadingView = messageBinding.root
            images.forEach {
                it.setImageResource(R.drawable.dot)
                it.clearAnimation()
            }
            // The row's spinner is found by its tag and rotates about its centre once every 500 ms
            // until a newer row replaces it.
            val img = loadingView.findViewWithTag<AppCompatImageView>("img")
            messageBinding.tvMessage.text = message
            var rotate: Animation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotate.duration = 500
            rotate.repeatCount = Animation.INFINITE
            rotate.interpolator = LinearInterpolator()
            img.startAnimation(rotate)
            images.add(img)
            binding.loadingContainer.addView(loadingView)
        }

        currentMessage = message

        // The bar is capped at 99 so it never reads 100 before the finish step; the sum can pass
        // 100 when wipeSalesPrices adds steps after syncListSize was fixed.
        var progressValue = if (completedProgress >= 100) 99  else completedProgress
        binding.tvProgress.text = Utils.getNumberWithPercentageSign(progressValue)
        binding.progressView.progress = progressValue
        binding.progressView.show()
    }
    /**
     * Starts the next pending step in a fixed priority order, whatever order the server listed
     * them in, and finishes the sync when no known step is left. Each branch stores the step's
     * cumulative progress first, then calls the step, which reads it.
     */
    private fun updateNext() {
        counter++
        Log.d("syncList", syncList.toString())

        when {
            // Wiping prices comes first, so the price list steps it adds run afterwards and
            // download in full.
            syncList.contains("wipeSalesPrices") -> {

                // The integer division happens first: with 7 steps, 100 / 7 is 14, so the third
                // step started shows 14 * 3 = 42.
                processList["wipeSalesPrices"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                wipeSalesPrices()

            }
            // Items come before every step that looks items up by id, such as cross references,
            // deposit references, inventory and deleted items.
            syncList.contains("items") ->  {

                processList["items"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncItems(lastPageBySyncId("items"))

            }
            syncList.contains("categories") ->  {

                processList["categories"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncCategories()

            }
            syncList.contains("preorderCampaigns") ->  {

                processList["preorderCampaigns"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncPreOrderCampaigns(lastPageBySyncId("preorderCampaigns"))

            }
            syncList.contains("crossReferences") ->  {

                processList["crossReferences"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncCrossReferences()

            }
            syncList.contains("todayHeaders") -> {

                processList["todayHeaders"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncTodayHeaders()

            }
            syncList.contains("translations") ->  {

                processList["translations"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncTranslations()

            }
            syncList.contains("depositReferences") ->{

                processList["depositReferences"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncDepositReferences()

            }


            syncList.contains("inventory") ->  {

                processList["inventory"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncInventory(lastPageBySyncId("inventory"))

            }
            syncList.contains("locationInventory") -> {

                processList["locationInventory"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncLocationInventory(lastPageBySyncId("locationInventory"))

            }
            syncList.contains("userLikedItems") -> {

                processList["userLikedItems"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncLikedItems()

            }


            syncList.contains("deletedItems") ->  {

                processList["deletedItems"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncDeletedItems()

            }


            syncList.contains("lastPrices") ->  {

                processList["lastPrices"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncLastPrices(lastPageBySyncId("lastPrices"))

            }
            syncList.contains("priceListHeaders") -> {

                processList["priceListHeaders"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncPriceListHeaders(lastPageBySyncId("priceListHeaders"))

            }
            syncList.contains("priceListLines") ->  {

                processList["priceListLines"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncPriceListLines(lastPageBySyncId("priceListLines"))

            }


            syncList.contains("deletedPriceListLines") ->  {

                processList["deletedPriceListLines"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncDeletedPriceListLines()

            }
            syncList.contains("usersWithoutAccount") -> {

                processList["usersWithoutAccount"] = Math.floor((100 / syncListSize).toDouble()).toInt() * counter
                syncUsersWithoutAccount()

            }
            // Auto print runs last and has no progress entry.
            syncList.contains("checkAutoPrintDocuments") -> checkAutoPrintDocuments()


            else ->
                //Finish
                getRealm()?.executeTransactionAsync({ realm ->
                    val syncStatus: SyncStatus? = realm.where(SyncStatus::class.java).equalTo("syncId", Utils.user?.id!!).findFirst()
                    // Finishing: completedDate takes this run's start date and startDate goes back
                    // to 0, which getSyncCheck reads as a new run next time; the language is
                    // stored so that a later language change forces full downloads. Names the
                    // server sent that no branch handles are never removed but do not block this
                    // branch.
                    if (syncStatus != null) {
                        syncStatus.completedDate = syncStatus.startDate
                        syncStatus.startDate = 0
                        syncStatus.language = selectedLanguage
                    }
                },
                {
                    // checkDelete only queues its own async transaction, and it is checkDelete's
                    // success path that closes the screen.
                    checkDelete()
                    Utils.controlAndSetItemHasPromotionFlags(getRealm(), Utils.customer)
                },  { error ->
                    syncError(error.localizedMessage)
                })
        }
    }
    /**
     * Deletes all price list headers and lines and resets their step rows' completed date and page
     * to 0, so the price list steps, added back to syncList if absent, download everything from
     * page 0. Rows that do not exist yet are left unchanged.
     */
    private fun wipeSalesPrices() {
        // These names are added after syncListSize was fixed, so they push the progress past the
        // planned total; updateLoadingText caps it at 99.
        if (!syncList.contains("priceListHeaders")) {
            syncList.add("priceListHeaders")
        }
        if (!syncList.contains("priceListLines")) {
            syncList.add("priceListLines")
        }

        getRealm()?.executeTransactionAsync(
            { realm ->
                realm.where(PriceListLine::class.java).findAll().deleteAllFromRealm()

                realm.where(PriceListHeader::class.java).findAll().deleteAllFromRealm()

                // Setting fields on the managed row inside this transaction writes them; a missing
                // row gives null and is skipped.
                val priceListLinesStatus = realm.where(SyncStatus::class.java)
                    .equalTo("syncId", "priceListLines").findFirst()

                priceListLinesStatus?.completedDate = 0
                priceListLinesStatus?.page = 0


                val priceListHeadersStatus = realm.where(SyncStatus::class.java)
                    .equalTo("syncId", "priceListHeaders").findFirst()

                priceListHeadersStatus?.completedDate = 0
                priceListHeadersStatus?.page = 0


            },
            {
                syncList.remove("wipeSalesPrices")
                updateNext()
            },
            { error ->
                syncError(error.localizedMessage)
            }
        )
    }
    /**
     * Removes an item and the sales lines that use it, plus the sales lines of the deposit items
     * named in its deposit references. It must run inside a write transaction on the given realm.
     * The deposit references themselves are not deleted here.
     */
    private fun deleteItem(item: Item, realm: Realm) {
        val salesLines = realm.where(SalesLine::class.java)
            .equalTo("item.id", item.id)
            .findAll()
        salesLines.deleteAllFromRealm()

        // A null or false hasDeposit skips the deposit lookup.
        if (item.hasDeposit != null) {
            if (item.hasDeposit!!) {


                val depositReferences = realm.where(DepositReference::class.java)
                    .equalTo("item.id", item.id)
                    .findAll()

                var i = 0
                val cnt = depositReferences.size

                while (i < cnt) {
                    if (depositReferences[i]?.deopositItem != null) {
                        depositReferences[i]?.deopositItem?.let {
                            depositReferences[i]?.deopositItem?.let {depositItem->
                                val depositSalesLines = realm.where(SalesLine::class.java)
                                    .equalTo("item.id", depositItem.id )
                                    .findAll()
                                depositSalesLines.deleteAllFromRealm()
                            }

                        }

                    }
                    i++
                }


            }
        }

        // The item is deleted last, after the queries that match on its id.
        item.deleteFromRealm()
    }
    /**
     * Post-sync cleanup and derived fields in one async transaction. On success, it caches
     * translations, applies customer prices if a customer id is stored, and finishes with
     * RESULT_OK after the minimum display time.
     */
    private fun checkDelete() {
        val realm = getRealm()

        realm?.executeTransactionAsync(
            { realm ->
                // Perform database operations within the transaction

                val items = realm.where(Item::class.java).findAll()
                val unitOfMeasures = realm.where(UnitOfMeasure::class.java).findAll()
                val salesHeaders = realm.where(SalesHeader::class.java).findAll()
                val categories = realm.where(Category::class.java).findAll()
                val customers = Customer.getCustomers(realm)

                // Delete unitOfMeasures with null or empty code
                unitOfMeasures.forEach { uoM ->
                    if (uoM.code == null || uoM.code?.length == 0) {
                        // Units of measure with a null or empty code are removed before the items
                        // are checked.
                        uoM.deleteFromRealm()
                    }
                }

                // An item with an empty base unit is removed; a null base unit throws at the !!,
                // and the whole transaction fails into syncError.
                items.forEach { item ->
                    if (item.baseUnitOfMeasure!!.length == 0) {
                        deleteItem(item,realm)
                    } else {
                        // The flags are reset for every kept item and rebuilt; soldToCustomer
                        // becomes true only when a last price exists for the current customer and
                        // this item.
                        item.soldToCustomer = false
                        item.hasPromotion = false

                        val lastPrice = realm
                            .where(LastPrice::class.java)
                            .equalTo("customerId", Utils.customer?.id)
                            .equalTo("itemId", item.id )
                            .findFirst()

                        if (lastPrice != null) {
                            item.soldToCustomer = true
                        }


                        // The unit of measure objects are resolved from the current data; an item
                        // whose sales or base unit can't be resolved is deleted through
                        // deleteItem.
                        item.objSalesunitOfMeasure = item.getSalesUnitOfMeasureForUpdate()
                        item.objBaseUnitOfMeasure = item.getBaseUnitOfMeasureForUpdate()
                        item.sortUnitOfMeasures()

                        if (item.objSalesunitOfMeasure != null && item.objBaseUnitOfMeasure != null) {
                            // Search texts are built here only when missing, unlike the full
                            // rebuild after the items step.
                            if (item.getSearch().isNullOrEmpty() || item.getSearchDescriptionDiacritic().isNullOrEmpty()) {
                                item.setSearch()
                            }

                            if ((item.getSearchInMultipleLanguageText().isNullOrEmpty()
                                        || item.getSearchInMultipleLanguageDiacriticText().isNullOrEmpty())
                            ) {
                                item.setSearchInMultipleLanguageText()
                            }
                        } else {
                            deleteItem(item,realm)
                        }

                        realm.copyToRealmOrUpdate(item)
                    }
                }

                // Sales headers left with no lines, for example after deleteItem removed them, are
                // deleted; a null lines list throws at the !!.
                salesHeaders.forEach { header ->
                    if (header.lines!!.size <= 0) {

                        header.deleteFromRealm()
                    }
                }

                // Categories with items are shown; those with no items and no subcategories are
                // hidden; those with subcategories but no items keep their current flag.
                categories.forEach { category ->
                    if (category.getItemsCount(realm) != 0L) {
                        category.isHidden = false
                    } else if (category.getSubCategorySize(realm) == 0 ) {
                        category.isHidden = true
                    }
                }

                // customers!! throws if getCustomers returns null. A customer's search text is
                // built only when missing, and a failure for one customer is printed and skipped.
                customers!!.forEach { customer ->
                    if (customer.search == null) {
                        try {
                            customer.setSearch()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }

                Utils.checkCampaignLineAccordingOrderDate(realm)

            },
            Realm.Transaction.OnSuccess {
                // Runs after the Realm transaction has committed; a failure message from the task
                // goes to syncError through the second lambda.
                TaskRunner.execute({
                    TranslationManager.cacheTranslations(getRealm())

                    if (!Utils.customerIdFromSP.isNullOrEmpty()) {

                        // With a stored customer id, the prices are applied first, and the result
                        // and finish come from that callback.
                        Utils.setCustomerPricesWithVisibilityGroupCheck(getRealm()!!, Utils.customerIdFromSP ) {

                            this@SyncActivity.setResult(RESULT_OK)

                            // The screen stays for at least 3 s from startTime: a sync that took
                            // 1200 ms waits 3000 - 1200 = 1800 ms more before
                            // executeAfterTimePassed finishes, while one that took 3500 ms
                            // finishes at once.
                            if (startTime != null){
                                val endTime =  Calendar.getInstance().time.time
                                val diff = endTime - startTime!!.time
                                if (diff < 3 * 1000){
                                    timeHandler.postDelayed(executeAfterTimePassed, (1 * 3000) - diff)
                                }else{
                                    this@SyncActivity.finish()
                                }
                            }
                            else{
                                this@SyncActivity.finish()
                            }

                        }
                    } else {
                        this@SyncActivity.setResult(RESULT_OK)



                        if (startTime != null){
                            val endTime =  Calendar.getInstance().time.time
                            val diff = endTime - startTime!!.time
                            if (diff < 3 * 1000){
                                timeHandler.postDelayed(executeAfterTimePassed, (1 * 3000) - diff)
                            }else{
                                this@SyncActivity.finish()
                            }
                        }
                        else{
                            this@SyncActivity.finish()
                        }                    }
                }, { message->
                    syncError(message)
                })



            },
            Realm.Transaction.OnError {error ->
                // Transaction failed and was automatically canceled.
                syncError(error.localizedMessage)
            }
        )
    }


    /**
     * Returns true only when success is true. On false, the server's message is shown through
     * syncError; a missing success or message key shows the general error. Callers continue only
     * on true, so false ends the chain. This code never returns null.
     */
    override fun checkResponse(response: JSONObject): Boolean? {
        try {
            if (!response.getBoolean("success")) {
                syncError(response.getString("message"))
                return false
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            syncError(null)
            return false
        }
    }

    /**
     * Shows nothing while syncing: it stores an openAfterNotification value of 2 and the message
     * text in globals instead.
     */
    override fun showNotification(notificationMessage: String?) {
        Utils.saveToGlobals("openAfterNotification", 2)
        Utils.saveToGlobals("notificationMessage", "" + notificationMessage)
    }
}
