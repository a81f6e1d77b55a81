/*
 * Shared static helpers for the session, stored settings, number and money formatting, Realm item
 * and category flags, and small UI conversions. Stored values go through EdafApplication.settings
 * via getFromGlobals and saveToGlobals. The user, appSetting and customer are read from those
 * stored strings, and appSetting and currentUser parse the stored JSON lazily and cache it. The
 * NumberFormat fields are lateinit, so updateNumberFormats must run before any formatting call.
 * The Realm helpers reset item flags (promotion, purchased, hidden) and category visibility and
 * then compute them again; some open their own transaction and others need one the caller has
 * already begun.
 */
package com.aldatix.shared.utils

import analytics.AppCenterUser
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.ApiRequest
import com.aldatix.managers.BasketManager
import com.aldatix.managers.ConnectionManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.AppSetting
import com.aldatix.models.Category
import com.aldatix.models.Customer
import com.aldatix.models.Item
import com.aldatix.models.LastPrice
import com.aldatix.models.ListData
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.PrintJob
import com.aldatix.models.SalesHeader
import com.aldatix.models.SyncStatues
import com.aldatix.models.User
import com.aldatix.shared.priceCalculation.PLLQueryHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import session.SessionState
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.Normalizer
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no instance state; every member lives in the companion object and is reached statically.
 */
class Utils {


    companion object {
        /**
         * Every lateinit formatter is assigned only in updateNumberFormats; reading one before
         * that call throws UninitializedPropertyAccessException.
         */
        lateinit var localFormatWithoutSymbol: NumberFormat
        lateinit var localFormat2Digits: NumberFormat
        lateinit var localFormatWithoutSymbol2DigitsMin0Digits: NumberFormat
        lateinit var localFormatWithoutSymbol3DigitsMin0Digits: NumberFormat
        lateinit var localFormatWithoutSymbol3Digits: NumberFormat
        /**
         * Shared mutable state: getMoney changes its fraction digits on each call, and
         * getDoubleToShow replaces its DecimalFormatSymbols, so later users of localFormat see
         * those changes.
         */
        lateinit var localFormat: NumberFormat
        lateinit var localFormatWithoutDigits: NumberFormat
        /**
         * The JvmName annotations keep the generated accessors from clashing on the JVM with the
         * explicit getUser and setUser functions declared below.
         */
        @get:JvmName("userOf") @set:JvmName("userTo")
        var user: User? = null
        var columnCountCategory = 2
        /**
         * Renamed for the same reason: getColumnCountGridView is declared explicitly on the next
         * lines.
         */
        @get:JvmName("columnCountGridViewOf")
        var columnCountGridView = 2
        fun getColumnCountGridView(): Int = columnCountGridView
        var GENERAL_ERROR_MESSAGE: String = "Error Accurred,Please Try Again Later."
        /**
         * Holds the NUL character until getDoubleToShow first assigns the default locale's decimal
         * separator.
         */
        var localDecimalSeparator: Char = '\u0000'
        var apiRequest = ApiRequest()
        /**
         * orderDateFormat follows the device locale. sendFormat is fixed to English so the digits
         * it writes stay ASCII on any device.
         */
        var orderDateFormat: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        var sendFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        var languagesArray = ArrayList<ListData>()
        var branchesArray = ArrayList<ListData>()
        /**
         * Computed once, when the companion object is first initialised.
         */
        var deviceManufacturerAndModel = Build.MANUFACTURER + " " + Build.MODEL
        var mainActivityContext: Context? = null
        /**
         * On a read while the field is null, the stored "appSetting" JSON is parsed and cached. An
         * empty stored string makes Gson return null, so the field stays null and the next read
         * tries again.
         */
        @get:JvmName("appSettingOf") @set:JvmName("appSettingTo")
        var appSetting: AppSetting? = null
            get() = field ?: Gson().fromJson(getFromGlobals("appSetting", ""), AppSetting::class.java).also { field = it }

        /**
         * This is not cached: each read runs getCustomer, which queries Realm again.
         */
        @get:JvmName("customerOf")
        val customer: Customer?
            get() = getCustomer()

        @get:JvmName("customerIdFromSPOf")
        val customerIdFromSP: String?
            get() = getCustomerIdFromSP()

        /**
         * Kept only in settings under "_AppCode"; the getter returns an empty string when nothing
         * has been saved.
         */
        @get:JvmName("appCodeOf") @set:JvmName("appCodeTo")
        var appCode: String?
            get() {
                return EdafApplication.settings.getString("_AppCode", "")
            }
            set(value) {
                EdafApplication.settings.saveString("_AppCode", value)
            }

        /**
         * These are explicit accessors because the property's own accessors were renamed for the
         * JVM.
         */
        fun getAppCode(): String? = appCode

        fun setAppCode(value: String?) {
            appCode = value
        }

        @JvmStatic
        fun checkCampaignLineAccordingOrderDate(realm: Realm) {
            val campaignLines = realm.where(PreOrderCampaignLine::class.java).findAll()
            for (item in campaignLines) {
                if (item.orderDateStart != null && item.orderDateEnd != null) {
                    // Only the text before the first "T" is kept, so a value shaped like
                    // yyyy-MM-ddTHH:mm:ss is compared by day alone.
                    val startPoint = item.orderDateStart!!.split("T".toRegex()).toTypedArray()[0]
                    val endPoint = item.orderDateEnd!!.split("T".toRegex()).toTypedArray()[0]
                    val inputFormat = SimpleDateFormat("yyyy-MM-dd")
                    try {
                        val startDate = inputFormat.parse(startPoint)
                        val endDate = inputFormat.parse(endPoint)
                        val now = Calendar.getInstance().time
                        // Both bounds parse to midnight at the start of their day, so a line
                        // survives only from the start day's midnight up to the end day's
                        // midnight.
                        if (now.after(endDate) || now.before(startDate)) {
                            // The caller's transaction covers the deletion.
                            item.deleteFromRealm()
                        }
                    } catch (ex: Exception) {
                    }
                }
            }
        }

        fun checkPreOrderCampaignsForBasket(realm: Realm?) {
            // A null realm throws NullPointerException here, before BasketManager is reached.
            BasketManager.checkCampaignLine(realm!!)
        }


        @JvmName("checkStringNumberOf")
        fun checkStringNumber(string: String?): Double = string.checkStringNumber()

        /**
         * Null, empty, "." and "," yield 0.0. Otherwise it first tries a plain parse and, on
         * failure, tries again with commas turned into dots, so "3,5" gives 3.5. If the second
         * attempt also fails, for example "1.234,5" becoming "1.234.5", the exception propagates.
         */
        fun String?.checkStringNumber(): Double {
            var doubleNumber: Double = 0.0
            doubleNumber = if (this != null && (this.isNotEmpty() && this != "." && this != ",")) {
                try {
                    this.toDouble()
                } catch (ex: Exception) {
                    this.replace(",", ".").toDouble()
                }
            } else {
                0.0
            }
            return doubleNumber
        }

        fun clearAppCenterData() {
            AppCenterUser.setUserId("")
        }

        @JvmStatic
        fun clearSessionData() {
            val emptyToken: String = ""
            saveToGlobals("accessToken", emptyToken)
            ConnectionManager.setAccessToken(emptyToken)
            saveToGlobals("user", "")
            clearAppCenterData()
            saveToGlobals("appSetting", "")
            setUser(null)
            setCustomerIdToSP(null)
            setAppSetting(null)
            SessionState.loggedIn = false
            // This is only a hint to the runtime; the collector may not run.
            System.gc()
            BasketManager.invalidateCurrentHeader()
        }

        /**
         * Falls back for null or empty receivers only; a string of spaces is returned as it is.
         */
        fun String?.safe(string: String): String {
            return if (this == null || this.isEmpty()) {
                string
            } else {
                this
            }
        }

        @JvmName("contentEqualsWithOf")
        fun contentEqualsWith(seq1: String?, seq2: String?): Boolean = seq1.contentEqualsWith(seq2)

        /**
         * Returns false whenever either side is null, including when both are null.
         */
        fun String?.contentEqualsWith(seq2: String?): Boolean {
            return seq2 != null && this != null && this.contentEquals(seq2)
        }

        /**
         * Promotion ids are looked up before the transaction starts. Inside it, every Item is
         * reset to false, then items in the id list and items referenced by any
         * PreOrderCampaignLine are set to true. With a null customer only the campaign items end
         * up flagged; with a null realm nothing happens.
         */
        fun controlAndSetItemHasPromotionFlags(realm: Realm?, customer: Customer?) {
            var promotionItemList: ArrayList<String>? = null
            if (customer != null) {
                promotionItemList = PLLQueryHelper.getPromotionItemIds(customer.id, customer.priceGroup, customer.discountGroup)
            }
            realm?.executeTransaction { r ->
                r.where(Item::class.java).findAll().setValue("hasPromotion", false)
                promotionItemList?.forEach { itemId ->
                    r.where(Item::class.java).equalTo("id", itemId).findFirst()?.hasPromotion = true
                }
                r.where(PreOrderCampaignLine::class.java).findAll().forEach {
                    it.getItem(r)?.hasPromotion = true
                }
            }
        }

        @JvmStatic
        fun controlAndSetItemSoldToCustomerFlag(realm: Realm, items: RealmResults<Item>, customerId: String) {
            items.setBoolean("soldToCustomer", false)
            items.setString("lastPurchaseDate", null)
            items.setBoolean("recentlyPurchased", false)
            // The customer's LastPrice rows are sorted newest first and reduced to one row per
            // itemId before the loop.
            val lastPriceList = realm.where(LastPrice::class.java).equalTo("customerId", customerId).sort("date", Sort.DESCENDING).distinct("itemId").findAll()
            lastPriceList.forEach {
                val lastPrice = it
                if (lastPrice != null) {
                    val item = items.where().equalTo("id", lastPrice.itemId).findFirst()
                    if (item != null) {
                        Log.d("DateOfLastPurchase", "DateOfLastPurchase: ${item.id}, ${lastPrice.date}")
                        item.lastPurchaseDate = lastPrice.date
                        item.soldToCustomer = true
                        // SimpleDateFormat.parse reads from the start of the text and ignores what
                        // follows the pattern, so a date with a time suffix still parses to
                        // midnight of that day.
                        val date = SimpleDateFormat("yyyy-MM-dd").parse(lastPrice.date)
                        // A filter of 0 or less leaves recentlyPurchased false for every item.
                        if (getAppSetting()!!.daysSinceLastPurchaseFilter > 0) {
                            // inWholeDays truncates, so a purchase 30 days and 20 hours ago counts
                            // as 30 days and is recent when the filter is 30.
                            val periodDifference = (Calendar.getInstance().timeInMillis - date.time).toDuration(DurationUnit.MILLISECONDS).inWholeDays
                            if (periodDifference <= getAppSetting()!!.daysSinceLastPurchaseFilter) {
                                item.recentlyPurchased = true
                            }
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun controlAndSetItemSoldToCustomerFlagAndUpdateCategoryVisibility(realm: Realm, items: RealmResults<Item>, customerId: String) {
            realm.beginTransaction()

            items.setBoolean("soldToCustomer", false)
            items.setString("lastPurchaseDate", null)
            items.setBoolean("recentlyPurchased", false)

            val lastPriceList = realm.where(LastPrice::class.java).equalTo("customerId", customerId).sort("date", Sort.DESCENDING).distinct("itemId").findAll()
            lastPriceList.forEach {
                if (it != null) {
                    val item = items.where().equalTo("id", it.itemId).findFirst()
                    if (item != null) {
                        item.lastPurchaseDate = it.date
                        item.soldToCustomer = true
                        val date = SimpleDateFormat("yyyy-MM-dd").parse(it.date)

                        if (getUser() != null && getUser()!!.recentlyPurchasedFilterIsActive) {
                            val setting = getAppSetting()
                            if (setting != null && setting.daysSinceLastPurchaseFilter == 0) {
                                // Skips to the next LastPrice row; soldToCustomer and
                                // lastPurchaseDate are already set for this item.
                                return@forEach
                            } else if (getUser() != null && getUser()!!.recentlyPurchasedFilterType == -1) {
                                val periodDifference = (Calendar.getInstance().timeInMillis - date.time).toDuration(DurationUnit.MILLISECONDS).inWholeDays
                                if (periodDifference <= getAppSetting()!!.daysSinceLastPurchaseFilter) {
                                    item.recentlyPurchased = true
                                }
                            } else {
                                // Months are whole days divided by 30.5 and truncated. For
                                // example, 91 days gives 2, which is under a type of 3 and counts
                                // as recent, while 92 days gives 3 and does not.
                                val monthsDifference: Int = ((Calendar.getInstance().timeInMillis - date.time).toDuration(DurationUnit.MILLISECONDS).inWholeDays / 30.5).toInt()
                                if (monthsDifference < getUser()?.recentlyPurchasedFilterType!!) {
                                    item.recentlyPurchased = true
                                }
                            }
                        }
                    }
                }
            }
            realm.commitTransaction()
            // Runs after the commit on a fresh default instance, which useInTransaction closes
            // when it finishes; the realm passed in stays open.
            updateDeleteStatusOfCategories(Realm.getDefaultInstance())
        }


        @JvmStatic
        fun controlSelectedCustomer(
            context: Context,
            realm: Realm,
            selectedCustomerId: String,
            positiveCompletion: () -> Unit,
            negativeCompletion: () -> Unit
        ) {
            val dialog = DialogManager(context)
            var message: String? = null
            val selectedCustomer = realm.where(Customer::class.java).equalTo(Customer.primaryKey, selectedCustomerId).findFirst() ?: return
            if (selectedCustomer.blockStatus == 1) {
                message = TranslationManager.translate("CustomerIsBlockedToShipAreYouSure")
            } else if (selectedCustomer.blockStatus == 2) {
                message = TranslationManager.translate("CustomerIsBlockedToInvoiceAreYouSure")
            }

            if (message != null) {
                dialog.showMessageDialog(
                    TranslationManager.translate("Info"),
                    message, TranslationManager.translate("Yes"), true, true,
                    object : DialogManager.DialogHandlers {
                        override fun onCancel() {
                            super.onCancel()
                            negativeCompletion.invoke()
                        }

                        override fun onOk() {
                            super.onOk()
                            positiveCompletion.invoke()
                        }
                    }
                )
            } else {
                positiveCompletion()
            }
        }


        /**
         * Scales by densityDpi over DENSITY_DEFAULT (160). At 480 dpi, 10 dp becomes 30 px;
         * convertPixelsToDp below applies the same ratio the other way.
         */
        fun convertDpToPixel(dp: Float, context: Context): Float {
            val resources = context.resources
            val metrics = resources.displayMetrics
            return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        }

        fun convertPixelsToDp(px: Float, context: Context): Float {
            val resources = context.resources
            val metrics = resources.displayMetrics
            return px / (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        }

        /**
         * Each element must be a JSON object with "name" and "code". An element that fails to
         * parse or lacks either key is skipped, so the result can be shorter than the input.
         */
        fun convertStringArrayToListArray(array: Array<String>): ArrayList<ListData> {
            val listArray: ArrayList<ListData> = ArrayList<ListData>()
            for (languageJson in array) {
                val tempListData = ListData()
                try {
                    val language = JSONObject(languageJson)
                    tempListData.name = language.getString("name")
                    tempListData.code = language.getString("code")
                    listArray.add(tempListData)
                } catch (ex: JSONException) {
                    //Error parse json string
                    ex.printStackTrace()
                }

            }//Close for


            return listArray
        }

        //return number of specific chars (ch: , .) for detect decimal seperator.
        fun countSpecificChars(s: String, ch: String?): Int {
            val length = s.length
            val result: String = s.replace(ch!!, "")
            return length - result.length
        }

        /**
         * Reading the property may trigger the lazy parse of the stored JSON.
         */
        fun getAppSetting(): AppSetting? {
            return Utils.appSetting
        }

        /**
         * currentUser and appSetting must be available, or the !! throws. The currency goes before
         * the number only when currencySignPosition is "Start"; when showBalance is false the
         * result is "-".
         */
        fun getBalance(value: Double): String {
            return if (currentUser!!.showBalance) {
                if (currencySignPosition.equals("Start")) {
                    appSetting!!.applicationCurrency + localFormat.format(value)
                } else {
                    localFormat.format(value) + appSetting!!.applicationCurrency
                }
            } else {
                "-"
            }
        }

        /**
         * Returns null when EdafApplication.realm is null or the stored customer id is empty. In
         * the other cases it closes that realm once the lookup is done.
         */
        fun getCustomer(): Customer? {
            val realm = EdafApplication.realm ?: return null
            // getFromGlobals defaults to "", so the !! only throws if the stored value itself is
            // null.
            val customerId = getCustomerIdFromSP()!!
            if (customerId.isEmpty()) {
                realm.close()
                return null
            }
            val customer = Customer.getCustomer(realm, customerId)
            realm.close()
            return customer
        }

        fun getCustomerIdFromSP(): String? {
            return getFromGlobals("customer", "")
        }


        fun getDoubleFromDoubleMax2DigitMin0Digit(value: Double): Double {
            return try {
                localFormatWithoutSymbol2DigitsMin0Digits.format(value).toDouble()
            } catch (e: NumberFormatException) {
                var tempString: String = localFormatWithoutSymbol2DigitsMin0Digits.format(value)
                // A single comma is the decimal point only where the locale's decimal separator is
                // a comma; elsewhere it groups thousands, as in "1,234".
                if (countSpecificChars(tempString, ",") == 1 && (localFormatWithoutSymbol2DigitsMin0Digits as DecimalFormat).decimalFormatSymbols.decimalSeparator == ',') {
                    if (!tempString.contains(".")) {
                        return tempString.replace(",", ".").toDouble()
                    }
                }
                while (countSpecificChars(tempString, ".") > 1) {
                    // Kotlin's replaceFirst with String arguments matches literally, so "." here
                    // is a dot and not a regex wildcard.
                    tempString = tempString.replaceFirst(".", "")
                }//Close while
                localFormatWithoutSymbol.parse(tempString).toDouble()
            }//Close catch
        }//Close fun


        fun getDoubleFromString(value: String): Double {
            // NumberFormat.parse reads the leading number and ignores trailing text, and throws
            // ParseException when the text does not start with a number.
            return localFormatWithoutSymbol.parse(value).toDouble()
        }

        fun getDoubleFromStringMax3Min0Digits(value: String): Double {
            return localFormatWithoutSymbol3DigitsMin0Digits.parse(value).toDouble()
        }

        /**
         * Side effect: localFormat and localFormat2Digits get default-locale symbols with an empty
         * currency symbol, and localDecimalSeparator is set. Whole values print without a
         * fraction, so 5.0 gives "5". Other values use Double.toString with the dot swapped, so
         * 2.5 gives "2,5" where the separator is a comma.
         */
        fun getDoubleToShow(count: Double): String {
            var value: String
            val dfs: DecimalFormatSymbols = DecimalFormatSymbols()
            dfs.currencySymbol = ""
            (localFormat as DecimalFormat).decimalFormatSymbols = dfs
            (localFormat2Digits as DecimalFormat).decimalFormatSymbols = dfs
            localDecimalSeparator = dfs.decimalSeparator//localize decimal seperator
            if (count == count.toLong().toDouble()) {
                value = String.format(Locale.getDefault(), "%d", count.toLong())
                value = value.replace(".", localDecimalSeparator.toString())
            } else {
                // The %s form prints every digit Double.toString produces, including scientific
                // notation for very small or large values.
                val formattedString = String.format(Locale.getDefault(), "%s", count)
                value = formattedString.replace(".", localDecimalSeparator.toString())
            }
            return value
        }

        fun getDoubleToShowMax2DigitMin0Digit(value: Double): String {
            return localFormatWithoutSymbol2DigitsMin0Digits.format(value)
        }

        fun getDoubleToShowMax3Digit(value: Double): String {
            return localFormatWithoutSymbol3Digits.format(value)
        }

        fun getDoubleToShowMax3DigitMin0Digit(value: Double): String {
            return localFormatWithoutSymbol3DigitsMin0Digits.format(value)
        }

        /**
         * DecimalFormat rounds half-even by default, so with zero fraction digits 2.5 shows as "2"
         * and 3.5 as "4".
         */
        fun getDoubleWithoutDigits(value: Double): String {
            return localFormatWithoutDigits.format(value)
        }

        /**
         * Returns an empty string when no folder path has been saved.
         */
        fun getFolderPath(): String? {
            return EdafApplication.settings.getString("_FolderPath", "")
        }

        @JvmStatic
        fun getFromGlobals(key: String?, defaultValue: String?): String? {
            return EdafApplication.settings.getString(key!!, defaultValue!!)
        }

        @JvmStatic
        fun getFromGlobals(key: String?, defaultValue: Int): Int {
            return EdafApplication.settings.getInt(key!!, defaultValue)
        }

        /**
         * A key saved in settings overrides the one from resources.
         */
        fun getGoogleMapsAPIKey(): String? {
            val context = EdafApplication.context
            val defaultKey: String = context!!.resources.getString(R.string.googleMapsKey)
            return EdafApplication.settings.getString("google_maps_api_key", defaultKey)
        }


        @JvmStatic
        fun getGsonInstance(): Gson {
            return GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
        }

        /**
         * Activity.getPreferences uses a file specific to the activity class, so a value saved
         * from one activity class is not seen by another. The default is "Main".
         */
        fun getInitialScreenPreference(activity: FragmentActivity): String? {
            val sprefs: SharedPreferences = activity.getPreferences(Context.MODE_PRIVATE)
            val defaultValue: String = "Main"
            val prefKey: String = "initialScreen"
            return sprefs.getString(prefKey, defaultValue)
        }

        /**
         * Sets localFormat to a maximum of the setting's fraction digits (3 without a setting) and
         * a minimum of 2 on every call, which also affects later localFormat users. With a maximum
         * of 3 in an English locale, 12.5 formats as "12.50", and 1.2345 as "1.234" under
         * half-even rounding. No-break spaces are removed before the currency is attached.
         */
        fun getMoney(money: Double): String {
            return if (currentUser!!.showPrices) {
                var value: String
                localFormat.maximumFractionDigits = getAppSetting()?.maximumFractionDigit ?: 3
                localFormat.minimumFractionDigits = 2
                if (currencySignPosition.equals("Start")) {
                    value = appSetting!!.applicationCurrency + localFormat.format(money).replace("\u00a0", "")
                } else {
                    value = localFormat.format(money)
                    value = value.replace("\u00a0", "")
                    value += appSetting!!.applicationCurrency
                }
                value
            } else {
                "-"
            }
        }

        /**
         * Uses localFormatWithoutSymbol3Digits as updateNumberFormats left it, without changing
         * its digits.
         */
        fun getMoneyToShowMax3Digit(money: Double): String {
            return if (currentUser!!.showPrices) {
                var value: String
                if (currencySignPosition.equals("Start")) {
                    value = (if (appSetting != null) appSetting!!.applicationCurrency else null) + localFormatWithoutSymbol3Digits.format(money).replace("\u00a0", "")
                } else {
                    value = localFormatWithoutSymbol3Digits.format(money)
                    value = value.replace("\u00a0", "")
                    value += if (appSetting != null) appSetting!!.applicationCurrency else null
                }
                value
            } else {
                "-"
            }
        }

        /**
         * localFormat2Digits always shows exactly two decimals, so 3.456 becomes "3.46" and 3.0
         * becomes "3.00" before the currency is added.
         */
        @JvmStatic
        fun getMoneyWith2Digits(money: Double): String {
            return if (currentUser!!.showPrices) {
                var value: String
                if (currencySignPosition.equals("Start")) {
                    value = (if (appSetting != null) appSetting!!.applicationCurrency else null) + localFormat2Digits.format(money).replace("\u00a0", "")
                } else {
                    value = localFormat2Digits.format(money)
                    value = value.replace("\u00a0", "")
                    value += if (appSetting != null) appSetting!!.applicationCurrency else null
                }
                value
            } else {
                "-"
            }
        }

        /**
         * NFD splits accented letters into a base letter plus combining marks, and the regex then
         * drops everything non-ASCII, so "é" becomes "e". Letters with no decomposition, such as
         * "ß", vanish. Null or empty input gives "".
         */
        fun getNormalizedString(string: String?): String {
            var newName = ""
            if (string != null) {
                if (string.isNotEmpty()) {
                    val nfdNormalizedString = Normalizer.normalize(string, Normalizer.Form.NFD)
                    newName = Regex("[^\\p{ASCII}]").replace(nfdNormalizedString, "")
                }
            }
            return newName
        }

        /**
         * Puts the percent sign first only when languageCode is "TR", so 15 gives "%15" there and
         * "15%" elsewhere.
         */
        fun getNumberWithPercentageSign(number: Int): String {
            return if (EdafApplication.languageCode == "TR") {
                "%$number"
            } else {
                "$number%"
            }
        }

        fun getNumberWithPercentageSign(number: String): String {
            return if (EdafApplication.languageCode == "TR") {
                "%$number"
            } else {
                "$number%"
            }
        }

        /**
         * Uses the two-decimal, zero-minimum formatter, so 7.0 gives "7" and 7.5 gives "7.5"
         * before the sign is placed.
         */
        fun getNumberWithPercentageSignMax2Digits(number: Double): String {
            return if (EdafApplication.languageCode == "TR") {
                "%" + getDoubleToShowMax2DigitMin0Digit(number)
            } else {
                getDoubleToShowMax2DigitMin0Digit(number) + "%"
            }
        }

        /**
         * Returns false when the preference has not been saved for this activity class.
         */
        fun getShowMediaPermissionPreference(activity: Activity): Boolean {
            val sprefs: SharedPreferences = activity.getPreferences(Context.MODE_PRIVATE)
            val defaultValue: Boolean = false
            val prefKey: String = "showMediaPermissionWarning"
            return sprefs.getBoolean(prefKey, defaultValue)
        }

        fun getStringFromDouble(value: Double): String {
            return localFormatWithoutSymbol.format(value)
        }

        /**
         * Returns defaultValue when no SyncStatues row has this id, and closes
         * EdafApplication.realm afterwards. A row whose value is null throws through the !!.
         */
        fun getSynValue(key: String?, defaultValue: String): String {
            val realm = EdafApplication.realm
            var temp: String = defaultValue
            val data = realm!!.where(SyncStatues::class.java).equalTo("id", key).findFirst()
            if (data != null) {
                temp = data.value!!
            }
            realm.close()
            return temp
        }

        /**
         * Elapsed days pick the color: up to 30 is the first, 31 to 60 the second, 61 to 90 the
         * third, and more than that the last. A future date gives a negative difference and the
         * first color. A null or unparsable date throws.
         */
        fun getTimeHasPassedColor(date: String?): Int {
            val parsedDate = SimpleDateFormat("yyyy-MM-dd").parse(date)
            val periodDifference = (Calendar.getInstance().timeInMillis - parsedDate.time).toDuration(DurationUnit.MILLISECONDS).inWholeDays
            val timeHasPassedColor = when {
                periodDifference <= 30 -> {
                    R.color.thirtyOrFewerDaysHaveGoneColor
                }
                periodDifference <= 60 -> {
                    R.color.sixtyOrFewerDaysHaveGoneColor
                }
                periodDifference <= 90 -> {
                    R.color.ninetyOrFewerDaysHaveGoneColor
                }
                else -> {
                    R.color.greaterThan90DaysHaveGoneColor
                }
            }
            return timeHasPassedColor
        }

        fun getUser(): User? {
            return user
        }

        // Falls back to the user stored in the preferences when none is cached
        val currentUser: User?
            get() {
                if (getUser() != null)
                    return getUser()
                try {
                    // An empty stored string makes Gson return null, so the getter then returns
                    // null and tries again on the next read.
                    val userString: String? = getFromGlobals("user", "")
                    setUser(Gson().fromJson(userString, User::class.java))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return getUser()
            }

        fun getVersionName(): String {
            // The version is a fixed literal here, not read from the package.
            return "v5.6.2"
        }

        /**
         * The value comes from a boolean resource, so the resource qualifiers choose it; a null
         * context throws.
         */
        fun isTablet(): Boolean {
            val context = EdafApplication.context
            return context?.resources!!.getBoolean(R.bool.isTablet)
        }

        @get:JvmName("isTabletOf")
        val isTablet: Boolean
            get() = isTablet()


        /**
         * A stored value overrides the resource default. Callers compare against "Start", and any
         * other value puts the currency after the number.
         */
        private var currencySignPosition: String?
            get() {
                val context: Context = EdafApplication.context!!
                val key: String = "currency_sign_position"
                val defaultValue: String = context.resources.getString(R.string.currency_sign_position)
                return EdafApplication.settings.getString(key, defaultValue)
            }
            private set(currencyPosition) {
                EdafApplication.settings.saveString("currency_sign_position", currencyPosition)
            }

        /**
         * If the JSON parses to null, setAppCenterData throws on the !! after the JSON has already
         * been stored.
         */
        fun parseAndSetUserFromJson(userJson: String): User? {
            setUser(Gson().fromJson(userJson, User::class.java))
            // The JSON is stored as given so currentUser can restore the user later. setAppCenterData
            // then needs the parsed user to be non-null.
            saveToGlobals("user", userJson)
            setAppCenterData()
            return getUser()
        }

        private fun setAppCenterData() {
            AppCenterUser.setUserId(getUser()!!.id)
        }

        /**
         * Sends one request per print job in list order; what happens to each document is up to
         * ApiRequest.
         */
        fun downloadDocumentList(printJobs: List<PrintJob>) {
            val i = printJobs.iterator()
            while (i.hasNext()) {
                val currJob = i.next()
                apiRequest.getDocumentToPrint(currJob.id, currJob.path, currJob.type)
            }//Close while
        }

        @JvmStatic
        fun preparePdfFile(pdfData: ByteArray, path: String) {
            try {
                val rootPath = Environment.getExternalStorageDirectory().toString()
                val cacheDir = File("$rootPath/Edaf/Documents/PrintJobs")
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }
                val file = File.createTempFile(path, ".pdf", cacheDir)
                val fOut = FileOutputStream(file)
                try {
                    fOut.write(pdfData)
                    fOut.flush()
                } finally {
                    fOut.close()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }

        /**
         * Adds numAdded, scales by 10^n, rounds with ties toward positive infinity, then scales
         * back. For example, 2.34567 with n 2 and 0.1 gives 244.567, then 245, then 2.45.
         */
        fun Double.roundToAndAdd(numFractionDigits: Int = 3, numAdded: Double = 0.0): Double {
            val pow = 10.0.pow(numFractionDigits)
            return ((this + numAdded) * pow).roundToLong() / pow
        }


        @JvmStatic
        fun saveToGlobals(key: String?, value: String?) {
            EdafApplication.settings.saveString(key!!, value)
        }

        @JvmStatic
        fun saveToGlobals(key: String?, value: Long) {
            EdafApplication.settings.saveLong(key!!, value)
        }

        @JvmStatic
        fun saveToGlobals(key: String?, value: Int) {
            EdafApplication.settings.saveInt(key!!, value)
        }

        @JvmStatic
        fun saveToGlobals(key: String?, value: Boolean) {
            EdafApplication.settings.saveBoolean(key!!, value)
        }


        /**
         * Setting null clears only the cache, and the next appSetting read parses the stored JSON
         * again; this is why clearSessionData empties the stored copy too.
         */
        fun setAppSetting(value: AppSetting?) {
            Companion.appSetting = value
        }

        /**
         * A null customer stores a null id.
         */
        fun setCustomerIdToSP(customer: Customer?) {
            saveToGlobals("customer", customer?.id)
        }


        @JvmStatic
        fun setCustomerPricesWithVisibilityGroupCheck(realm: Realm, customerId: String?, onSuccess: Realm.Transaction.OnSuccess?) {
            realm.executeTransactionAsync({ r ->
                val customer: Customer = r.where(Customer::class.java).equalTo("id", customerId).findFirst() ?: return@executeTransactionAsync
                val customerPriceGroup = customer.priceGroup
                val items = r.where(Item::class.java).findAll()
                var isCustomerVisibilityGroupEmpty = false
                // The customer's allowedVisibilityGroups list must be non-null, or the !! throws.
                if (customer.allowedVisibilityGroups?.size!! > 0)
                    isCustomerVisibilityGroupEmpty = false
                else {
                    if (customer.allowedVisibilityGroup != 0)
                        isCustomerVisibilityGroupEmpty = false
                    else
                        isCustomerVisibilityGroupEmpty = true
                }

                if (!isCustomerVisibilityGroupEmpty) {
                    if (customer.allowedVisibilityGroups!!.size > 0) {
                        //when the customer has a list of visibility groups
                        for (item in items) {
                            var hasMatchingGroup = false
                            item.isHidden = false
                            val allowedVisibilityGroupsFromItem = item.visibilityGroups!!
                            singleItem@ for (visibilityGroupFromItem in allowedVisibilityGroupsFromItem) {
                                val allowedVisibilityGroupsFromCustomer = customer.allowedVisibilityGroups!!
                                for (visibilityGroupFromCustomer in allowedVisibilityGroupsFromCustomer) {
                                    if (visibilityGroupFromItem.visibilityGroupId == visibilityGroupFromCustomer.visibilityGroupId) {
                                        item.isHidden = false
                                        hasMatchingGroup = true
                                    } else {
                                        if (!hasMatchingGroup) item.isHidden = true
                                    }
                                }
                            }
                        }
                    } else {
                        //when there is one visibilityGroupId
                        //visible items belongs to customer
                        if (customer.allowedVisibilityGroup != 0) {
                            for (item in items) {
                                // Items in group 0 are always shown, and others only when their
                                // group matches. With a customer group of 5, items in groups 0 and
                                // 5 stay visible and an item in group 7 is hidden.
                                item.isHidden = item.visibilityGroup != 0 && item.visibilityGroup != customer.allowedVisibilityGroup
                            }
                        } else {
                            //when there is no visibility type details

                            //hidden = 0, visible = 0 and visiblitygroupid = 0
                            for (item in items) {
                                item.isHidden = false
                            }
                        }
                    }
                    //when customer visibility group and customer are empty show all items
                } else {
                    //hidden = 0
                    for (item in items) {
                        item.isHidden = false
                    }
                }
                val setting: AppSetting? = getAppSetting()
                // The sold-to-customer marking runs inside this same transaction, which it needs
                // because it writes without opening one.
                if (setting!!.hasOfflineLastPriceType()) {
                    controlAndSetItemSoldToCustomerFlag(r, items, customerId!!)
                }

                //SALES LINE OF BASKET
                val salesHeadersOfBasket = r.where(SalesHeader::class.java).equalTo("customerId", customer.id).findAll()
                salesHeadersOfBasket.forEach {
                    // A snapshot keeps the indices fixed while lines are deleted; the live list
                    // would shift under the loop.
                    val salesLinesOfSaleHeadersOfBasket = it.lines!!.createSnapshot()
                    for (index in 0 until salesLinesOfSaleHeadersOfBasket.size) {
                        val line = salesLinesOfSaleHeadersOfBasket[index]!!
                        // Child lines are deleted together with their parent. A child met later in
                        // the snapshot is then invalid and is skipped by this check.
                        if (line.isValid && line.item != null) {
                            if (line.item?.isValid!! && line.item?.isHidden!!) {
                                it.lines!!.where().equalTo("parentLineNo", line.lineNo).findAll().deleteAllFromRealm()
                                line.deleteFromRealm()
                            }
                        }
                    }
                }
            }, onSuccess)
        }

        fun setFolderPath(folderPath: String?) {
            EdafApplication.settings.saveString("_FolderPath", folderPath)
        }

        fun setGoogleMapsAPIKey(apiKey: String?) {
            EdafApplication.settings.saveString("google_maps_api_key", apiKey)
        }

        fun setInitialScreenPreference(initialScreen: String?, activity: FragmentActivity) {
            val sprefs: SharedPreferences = activity.getPreferences(Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = sprefs.edit()
            val prefKey: String = "initialScreen"
            editor.putString(prefKey, initialScreen)
            editor.apply()
        }

        fun setShowMediaPermissionPreference(showMediaPermissionWarning: Boolean?, activity: Activity) {
            val sprefs: SharedPreferences = activity.getPreferences(Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = sprefs.edit()
            val prefKey: String = "showMediaPermissionWarning"
            // A null flag throws through the !! before anything is written.
            editor.putBoolean(prefKey, showMediaPermissionWarning!!)
            editor.apply()
        }

        fun setUser(user: User?) {
            Companion.user = user
        }

        /**
         * A negative destination does nothing. If the destination is within the given number of
         * lines of the first fully visible position, it scrolls smoothly all the way. Otherwise it
         * jumps to that many lines short of the target and scrolls smoothly the rest. For example,
         * with first visible 100, destination 10 and 5 lines, it jumps to 15 and then scrolls to
         * 10.
         */
        fun skipLinesAndScrollSmoothly(recyclerView: RecyclerView, numberOfLinesToScrollSmoothly: Int, scrollDestination: Int) {
            if (scrollDestination < 0)
                return
            val layoutManager: LinearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
            val firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition()

            when {
                scrollDestination - firstVisibleItem <= numberOfLinesToScrollSmoothly && firstVisibleItem - scrollDestination <= numberOfLinesToScrollSmoothly -> {
                    recyclerView.smoothScrollToPosition(scrollDestination)
                }
                scrollDestination < firstVisibleItem -> {
                    recyclerView.scrollToPosition(scrollDestination + numberOfLinesToScrollSmoothly)
                    recyclerView.smoothScrollToPosition(scrollDestination)
                }
                else -> {
                    recyclerView.scrollToPosition(scrollDestination - numberOfLinesToScrollSmoothly)
                    recyclerView.smoothScrollToPosition(scrollDestination)
                }
            }
        }

        /**
         * An empty iterable gives BigDecimal.ZERO. Because the function is inline, the selector
         * may use a non-local return.
         */
        inline fun <T> Iterable<T>.sumByDecimal(selector: (T) -> BigDecimal): BigDecimal {
            var sum: BigDecimal = BigDecimal.ZERO
            for (element in this) {
                sum = sum.add(selector(element))
            }
            return sum
        }

        /**
         * A category is hidden only when it has no items and no subcategories. The realm is closed
         * by useInTransaction when it finishes, and a null realm does nothing.
         */
        fun updateDeleteStatusOfCategories(realm: Realm?) {
            if (realm != null) {
                realm.useInTransaction {
                    val categories = realm.where(Category::class.java)?.findAll()
                    if (categories != null) {
                        for (category in categories) {
                            category.isHidden = false
                            if (category.getItemsCount(realm) == 0L) {
                                if (category.getAllSubCategorySize(realm) == 0) {
                                    category.isHidden = true
                                } else {
                                    category.isHidden = false
                                }
                            } else {
                                category.isHidden = false
                            }
                        }
                    }
                }
            }
        }

        /**
         * Creates every formatter again for the current default locale and reads the setting's
         * maximum fraction digits once, defaulting to 3. It must run before any formatting call
         * and again after the locale or appSetting changes. With a maximum of 4, localFormat shows
         * 1.5 as "1.50" and 1.23456 as "1.2346".
         */
        fun updateNumberFormats() {
            localFormat = NumberFormat.getInstance(Locale.getDefault())
            localFormat2Digits = NumberFormat.getInstance(Locale.getDefault())
            localFormatWithoutSymbol3Digits = NumberFormat.getInstance(Locale.getDefault())
            localFormatWithoutDigits = NumberFormat.getInstance(Locale.getDefault())
            localFormatWithoutSymbol = NumberFormat.getInstance(Locale.getDefault())
            localFormatWithoutSymbol = NumberFormat.getInstance(Locale.getDefault())
            localFormatWithoutSymbol3Digits = NumberFormat.getInstance(Locale.getDefault())
            localFormatWithoutSymbol2DigitsMin0Digits = NumberFormat.getInstance(Locale.getDefault())
            localFormatWithoutSymbol3DigitsMin0Digits = NumberFormat.getInstance(Locale.getDefault())
            val defaultMaxFractionDigit = 3
            localFormat.maximumFractionDigits = getAppSetting()?.maximumFractionDigit ?: defaultMaxFractionDigit
            localFormat.minimumFractionDigits = 2
            localFormat2Digits.maximumFractionDigits = 2
            localFormat2Digits.minimumFractionDigits = 2
            localFormatWithoutSymbol3Digits.maximumFractionDigits = getAppSetting()?.maximumFractionDigit ?: defaultMaxFractionDigit
            localFormatWithoutSymbol3Digits.minimumFractionDigits = 2
            localFormatWithoutDigits.maximumFractionDigits = 0
            localFormatWithoutDigits.minimumFractionDigits = 0
            localFormatWithoutSymbol.maximumFractionDigits = getAppSetting()?.maximumFractionDigit ?: defaultMaxFractionDigit
            localFormatWithoutSymbol.minimumFractionDigits = 2
            localFormatWithoutSymbol.maximumFractionDigits = getAppSetting()?.maximumFractionDigit ?: defaultMaxFractionDigit
            localFormatWithoutSymbol.minimumFractionDigits = 2
            localFormatWithoutSymbol3Digits.maximumFractionDigits = getAppSetting()?.maximumFractionDigit ?: defaultMaxFractionDigit
            localFormatWithoutSymbol3Digits.minimumFractionDigits = 2
            localFormatWithoutSymbol2DigitsMin0Digits.maximumFractionDigits = 2
            localFormatWithoutSymbol2DigitsMin0Digits.minimumFractionDigits = 0
            localFormatWithoutSymbol3DigitsMin0Digits.maximumFractionDigits = getAppSetting()?.maximumFractionDigit ?: defaultMaxFractionDigit
            localFormatWithoutSymbol3DigitsMin0Digits.minimumFractionDigits = 0
        }

        @JvmName("useInTransactionOf")
        fun useInTransaction(realm: Realm, completion: (Realm) -> Unit) = realm.useInTransaction(completion)

        // Runs the completion inside a transaction and closes the realm afterwards
        fun Realm.useInTransaction(completion: (Realm) -> Unit) {
            this.use {
                it.beginTransaction()
                completion(it)
                // The check lets the completion commit or cancel the transaction itself without a
                // second commit throwing; use then closes the realm, even if the completion
                // throws.
                if (it.isInTransaction) {
                    it.commitTransaction()
                }
            }
        }

        // Wraps one condition per value in a single group of the query
        fun <T : RealmModel> notIn(query: RealmQuery<T>, fieldName: String, array: Array<String>): RealmQuery<T> {
            var result = query

            // An empty array returns the query unchanged, so no filter is applied. Values [a, b]
            // give the group (field != a AND field != b).
            if (array.isNotEmpty()) {
                var isFirstExecution = true
                var groupedQuery = query.beginGroup()
                array.forEach {
                    if (isFirstExecution) {
                        isFirstExecution = false
                    } else
                        groupedQuery = groupedQuery.and()
                    groupedQuery = groupedQuery.notEqualTo(fieldName, it)
                }
                result = groupedQuery.endGroup()
            }
            return result
        }


    }
}
