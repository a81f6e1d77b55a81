/*
 * Keeps the active basket of the selected customer and salesperson as a Realm SalesHeader holding
 * a RealmList of SalesLine, and changes it through add, set, decrease, delete, merge, import and
 * campaign clean-up operations. The salesHeader and salesLines properties find the active header
 * and its line list: the cached currentSalesHeader first, then a query, then a newly created
 * header. Nearly every operation reaches the data through them. Most changes run inside
 * useInTransaction: rules are checked with checkRulesForItem, quantities and deposit child lines
 * are written, and the credit limit may be checked, with the transaction cancelled on failure.
 * After the block, updateBasketWithHeader recalculates the header amounts in its own transaction
 * and broadcasts the shared BASKET_ACTION intent, and then the BasketCallback is told the outcome.
 * Orders and parked orders are sent through ApiRequest, after which the active header is archived
 * or deleted.
 */
package com.aldatix.managers

import android.content.Intent
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import com.android.volley.Response
import com.aldatix.EdafApplication
import com.aldatix.models.Customer
import com.aldatix.models.DepositReference
import com.aldatix.models.Item
import com.aldatix.models.PostedLine
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.SalesHeader
import com.aldatix.models.SalesLine
import com.aldatix.models.UnitOfMeasure
import com.aldatix.models.struct.ListPrice
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.Utils.Companion.contentEqualsWith
import com.aldatix.shared.utils.Utils.Companion.getMoney
import com.aldatix.shared.utils.Utils.Companion.roundToAndAdd
import com.aldatix.shared.utils.Utils.Companion.useInTransaction
import io.realm.Realm
import io.realm.RealmList
import io.realm.Sort
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID
import org.json.JSONObject
import app.basket.price.PriceCalculator

object BasketManager {

    /**
     * Sentinel returned by getIndexOfItem when no top-level line matches; callers compare against
     * it before indexing salesLines.
     */
    private const val IndexNotFound = -1

    /**
     * A single Intent instance is reused for every broadcast. updateBasketWithHeader puts all four
     * of its extras again before each send, so no extra keeps a value from an earlier broadcast.
     */
    private val UpdateBasketIntent = Intent("BASKET_ACTION")
    /**
     * Used by sendHeaderToServer for createOrder and by sendParkedHeaderToServer for
     * saveParkedOrderToCloud.
     */
    private val apiRequest = ApiRequest()

    /**
     * Exposes the shared intent to Java as updateBasketIntentOf(). Receivers of the broadcast read
     * the extras that updateBasketWithHeader sets on it.
     */
    @JvmStatic
    @get:JvmName("updateBasketIntentOf")
    val updateBasketIntent: Intent
        get() = UpdateBasketIntent

    /**
     * Returns the same shared intent object as updateBasketIntent.
     */
    @JvmStatic
    fun getUpdateBasketIntent(): Intent = updateBasketIntent

    /**
     * Cache of the active header. salesHeader returns it only while it is still valid, managed,
     * Active and belongs to the selected customer, so a stale value is replaced rather than used.
     */
    private var currentSalesHeader: SalesHeader? = null

    /**
     * Clears the cache so that the next salesHeader access queries Realm again, or creates a
     * header if none is found.
     */
    @JvmStatic
    fun invalidateCurrentHeader() {
        currentSalesHeader = null
    }

    /**
     * Throws a NullPointerException when EdafApplication.realm is not set, so every basket
     * operation needs the application realm to exist.
     */
    private fun getRealmInstance(): Realm {
        return EdafApplication.realm!!
    }

    @JvmStatic
    fun mergeLinesWithSameItems() {

        // A set, so a line matched by several earlier lines is recorded only once.
        val lineNosToDelete = mutableSetOf<Int>()
        useInTransaction(getRealmInstance()) {

            // Deletion is deferred until after the loop so that the indices of salesLines stay
            // fixed while lines are being compared.
            salesLines.forEachIndexed { mainLineIndex, mainLine ->
                val startIndex = mainLineIndex + 1

                // Only later lines are compared, so each pair is examined once, and the earlier
                // line is the one that keeps the summed quantity.
                for (i in startIndex until salesLines.size) {
                    val tempLine = salesLines[i]!!
                    val shouldMerge = shouldMerge(tempLine, mainLine)
                    if (shouldMerge) {
                        // Two deposit lines are merged only when the lines they belong to, found
                        // through parentLineNo, would merge as well. Deposits of the same item
                        // under different parents therefore stay separate. The !! throws when a
                        // line has no item or isDeposit is null.
                        if (mainLine.item?.isDeposit!! && tempLine.item?.isDeposit!!) {
                            val mainAssociatedLine = salesLines.where()
                                .equalTo("lineNo", mainLine.parentLineNo)
                                .findAll()
                            val tempAssociatedLine = salesLines.where()
                                .equalTo("lineNo", tempLine.parentLineNo)
                                .findAll()
                            // If either parent line cannot be found, the two deposit lines are
                            // left unchanged.
                            if (!mainAssociatedLine.isEmpty() && !tempAssociatedLine.isEmpty()) {
                                val mainFirstLine = mainAssociatedLine.first()!!
                                val shouldMergeAssociatedLine = shouldMerge(
                                    tempAssociatedLine.first()!!,
                                    mainFirstLine
                                )
                                if (shouldMergeAssociatedLine) {
                                    lineNosToDelete.add(tempLine.lineNo)
                                    mainLine.quantity += tempLine.quantity
                                }
                            }

                        } else {
                            lineNosToDelete.add(tempLine.lineNo)
                            mainLine.quantity += tempLine.quantity
                        }

                    }

                }
                // The comparison is exact, so a line whose merged quantity nets to 0.0, for
                // example +2 and -2, is deleted too.
                if (mainLine.quantity == 0.0) {
                    lineNosToDelete.add(mainLine.lineNo)
                }
            }

            // One query removes every collected line number. Each line that carries such a number
            // goes, so line numbers are expected to be unique within the basket.
            if (lineNosToDelete.isNotEmpty()) {
                salesLines.where()
                    .`in`("lineNo", lineNosToDelete.toTypedArray())
                    .findAll()
                    .deleteAllFromRealm()
            }
        }
        // Runs after the transaction block, so the recalculation and the broadcast see the merged
        // lines.
        updateBasketWithHeader()
    }

    /**
     * Lines whose item has qtyInKgFrom128Ean never merge: result starts false, and the later
     * checks can only keep it false. Otherwise the item id, unit price and unit of measure code
     * must match. Notes and campaign fields are compared only when at least one of the two lines
     * has them, so two lines without notes skip that test. The !! throws when the main line has no
     * item.
     */
    @JvmStatic
    fun shouldMerge(tempLine: SalesLine, toMainLine: SalesLine): Boolean {
        var result = false
        if (!toMainLine.item?.qtyInKgFrom128Ean!!) {
            result = contentEqualsWith(toMainLine.item?.id, tempLine.item?.id)
                    && toMainLine.unitPrice == tempLine.unitPrice
                    && contentEqualsWith(
                toMainLine.unitOfMeasure?.code,
                tempLine.unitOfMeasure?.code
            )
        }
        if (toMainLine.note != null || tempLine.note != null) {
            result = result
                    && contentEqualsWith(toMainLine.note, tempLine.note)
        }
        if (toMainLine.preOrderCampaignNo != null || tempLine.preOrderCampaignNo != null) {
            result = result
                    && contentEqualsWith(
                toMainLine.preOrderCampaignNo,
                tempLine.preOrderCampaignNo
            )
                    && toMainLine.preOrderCampaignLineNo == tempLine.preOrderCampaignLineNo
        }
        return result
    }

    /**
     * Resolves the active header in three steps: the cache, then a stored Active header for this
     * customer and user, then a newly created one. The result is cached in currentSalesHeader.
     * Since almost every method reads salesHeader, any access may create and store a header.
     */
    @JvmStatic
    @get:JvmName("salesHeaderOf")
    val salesHeader: SalesHeader
        get() {
            currentSalesHeader?.let {
                // All five conditions are needed. Without a selected customer, or after the cached
                // header was deleted, archived or belongs to another customer, the cached object
                // is skipped.
                if (Utils.customer != null && it.isValid && it.isManaged && it.status == SalesHeader.Status.Active.value &&
                    contentEqualsWith(it.customerId, Utils.customer?.id)
                ) {
                    return it
                }
            }

            // The query uses customerIdFromSP and the current user's id, not Utils.customer, to
            // find a stored Active header.
            val header = getActiveSalesHeader()
            if (header != null) {
                currentSalesHeader = header
                return header
            }

            val realm = getRealmInstance()
            // When a caller already holds a transaction, the new header is written inside it and
            // is committed or cancelled with the caller's work; Realm refuses to begin a second
            // transaction while one is open.
            if (realm.isInTransaction) {
                val header = createSalesHeader(null)
                // insertOrUpdate stores a copy and leaves header unmanaged. The cached object
                // therefore fails the isManaged check on the next access, and getActiveSalesHeader
                // then returns the stored copy.
                realm.insertOrUpdate(header)
                currentSalesHeader = header
                return header
            } else {
                realm.beginTransaction()
                val header = createSalesHeader(null)
                // Same as in the branch above: the object cached and returned here is unmanaged,
                // and the stored copy is found by the next query.
                realm.insertOrUpdate(header)
                realm.commitTransaction()
                realm.close()
                currentSalesHeader = header
                return header
            }
        }

    @JvmStatic
    fun getSalesHeader(): SalesHeader = salesHeader

    /**
     * Returns the active header's line list when it is managed, valid and non-empty. Otherwise it
     * gives the header a new empty RealmList and saves the header, which also creates the header
     * when none exists.
     */
    @JvmStatic
    @get:JvmName("salesLinesOf")
    val salesLines: RealmList<SalesLine>
        get() {
            salesHeader.lines?.let {
                // An empty list is never returned as is. Each access to an empty basket replaces
                // the list with a new empty RealmList and writes the header again.
                if (it.isManaged && it.isValid && it.isNotEmpty()) {
                    return it
                }
            }
            val realm = getRealmInstance()
            // Same transaction rule as in salesHeader: it writes inside the caller's open
            // transaction, or else opens and commits its own.
            if (realm.isInTransaction) {
                salesHeader.lines = RealmList()
                realm.insertOrUpdate(salesHeader)
                return salesHeader.lines!!
            } else {
                realm.beginTransaction()
                salesHeader.lines = RealmList()
                realm.insertOrUpdate(salesHeader)
                realm.commitTransaction()
                realm.close()
                return salesHeader.lines!!
            }
        }

    @JvmStatic
    fun getSalesLines(): RealmList<SalesLine> = salesLines

    /**
     * Matches status Active, customerIdFromSP and the current user's id. Returns null when nothing
     * matches, and the first match when several exist.
     */
    @JvmStatic
    fun getActiveSalesHeader(): SalesHeader? {
        val realm = getRealmInstance()
        val r = realm.where(SalesHeader::class.java)
            .equalTo("status", SalesHeader.Status.Active.value)
            .equalTo("customerId", Utils.customerIdFromSP)
            .equalTo("salesPersonId", Utils.user?.id)
            .findFirst()
        realm.close()
        return r
    }

    /**
     * Counts top-level lines only; deposit lines made by addOrSetDepositForLine carry their
     * parent's lineNo and are left out. An empty basket gives 0.
     */
    @JvmStatic
    fun getParentLinesSize(): Int {
        return salesLines
            .where()
            .equalTo("parentLineNo", 0)
            .findAll()?.size ?: 0
    }

    /**
     * Returns false when the customer has a positive credit limit and the header gross plus
     * lineGrossAmount exceeds the limit minus the balance. For example, with limit 1000 and
     * balance 700, 300 is available: a gross of 250 plus a line of 60 gives 310 and is refused,
     * while a line of 50 gives 300 and passes. A limit of 0 or less is never refused.
     */
    @JvmStatic
    fun hasEnoughCreditForLine(lineGrossAmount: BigDecimal = BigDecimal(0)): Boolean {
        var creditLimit = Utils.customer?.creditLimitLCY
        // creditLimit!! throws when no customer is selected. The doubles are converted through
        // toString, so BigDecimal receives their decimal text rather than their exact binary
        // value.
        if (creditLimit!! > 0
            && BigDecimal(salesHeader.grossAmount.toString()).add(lineGrossAmount)
                .compareTo(
                    BigDecimal((Utils.customer?.creditLimitLCY!!.toString())).subtract(
                        BigDecimal((Utils.customer?.balance!!.toString()))
                    )
                ) > 0
        ) {
            return false
        }
        return true
    }

    /**
     * Sends the order to the server and, on success, archives the active header. The caller
     * receives the result through completion and warnings through conErrorListener.
     */
    @JvmStatic
    fun sendHeaderToServer(
        header: SalesHeader, validatedProperties: Map<String, String>?,
        completion: BasketCallback?,
        conErrorListener: Response.ErrorListener
    ) {
        // A directSalesAmount of -1.0 is replaced by the header gross minus the header discount
        // percent; for example, gross 200.0 with discount 10.0 gives 180.0. The check reads the
        // passed header, while the value is computed from and stored on the active salesHeader.
        if (header.directSalesAmount == -1.0) {
            val directSalesValue =
                salesHeader.grossAmount - (salesHeader.grossAmount * salesHeader.discount / 100.0)

            useInTransaction(getRealmInstance()) {
                salesHeader.directSalesAmount = (directSalesValue)
            }
        }
        // Each validated property is added as a property of the body built by getJson(true). The
        // body is then reparsed through its text into the JSONObject that ApiRequest takes.
        val params = header.getJson(true)
        validatedProperties?.let {
            for (s in it.keys) {
                params.addProperty(s, it[s])
            }
        }
        val parsedParams = JSONObject(params.toString())
        Log.d("my_test", params.toString())
        // A non-null warningMessage goes to conErrorListener but does not stop the flow. A
        // non-null message is a failure and leaves the header active. Otherwise the header is
        // archived, recalculated and broadcast, and onSuccess receives the response.
        apiRequest.createOrder(parsedParams) { response, message, warningMessage ->
            warningMessage?.let { conErrorListener.onErrorResponse(it) }
            message?.let {
                completion?.onFailure(BasketResult.create(it))
                return@createOrder
            }
            useInTransaction(getRealmInstance()) {
                // The cache is not cleared here. The Active status check in salesHeader makes the
                // next access skip this archived header and find or create another.
                salesHeader.status = SalesHeader.Status.OrderArchived.value
            }
            updateBasketWithHeader()
            completion?.onSuccess(response)
        }
    }

    /**
     * Checks that the order's customer still exists and is not deleted, and clears the ship-to
     * address for quote type 1 or showroom orders, before handing the header to
     * sendHeaderToServer.
     */
    @JvmStatic
    fun sendSalesHeaderToServer(
        header: SalesHeader,
        lifecycle: LifecycleOwner,
        validatedProperties: Map<String, String>?,
        completion: BasketCallback?,
        conErrorListener: Response.ErrorListener
    ) {
        val realm = getRealmInstance()
        val customer =
            realm.where(Customer::class.java).equalTo("id", header.customerId).findFirst()
        // A missing or deleted customer fails with CustomerInactive and nothing is sent.
        // isDeleted!! throws when the flag is null.
        if (customer == null || customer.isDeleted!!) {
            completion?.onFailure(BasketResult.create(TranslationManager.translate("CustomerInactive")))
            realm.close()
            return
        }
        realm.close()
        val quoteType = salesHeader.quoteType
        if (quoteType == 1 || salesHeader.showroomOrder) {
            // Passing null writes null, because setShipmentAddressCode skips only the literal
            // "NONECODE".
            setShipmentAddressCode(null)
        }
        sendHeaderToServer(header, validatedProperties, completion, conErrorListener)
    }

    /**
     * Opens and commits its own transaction on the given realm, so the caller must not already be
     * inside one. The discount and the recalculated amounts are written in the same transaction.
     * No broadcast is sent.
     */
    @JvmStatic
    fun updateDiscountPercentage(realm: Realm, discountPercentage: Double) {
        realm.beginTransaction()
        salesHeader.discount = discountPercentage
        salesHeader.calculateAmounts()
        realm.commitTransaction()
    }

    /**
     * Returns a translated error message, or null when the order may be sent. A non-positive
     * amount always fails. With the minimum order setting on and a customer minimum of 50, an
     * amount of 40 fails with the message followed by getMoney(50), while exactly 50 passes.
     */
    @JvmStatic
    fun validateSalesHeader(): String? {
        if (salesHeader.amount <= 0.0) {
            return TranslationManager.translate("OrderCannotHaveNegativeAmount")
        } else if (Utils.appSetting?.minimumOrderAmountEnabled!! && Utils.customer?.minimumOrderAmount!! > 0 && salesHeader.amount < Utils.customer?.minimumOrderAmount!!) {
            return TranslationManager.translate("OrderCannotHasLessThanMinimumAmount") + " " + getMoney(
                Utils.customer?.minimumOrderAmount!!
            )
        }
        return null
    }

    /**
     * Collects the item id of every line, deposit lines included, keeping duplicates and skipping
     * lines without an item. It reads salesHeader.lines directly, so a null list gives an empty
     * result without salesLines creating a new list.
     */
    fun getItemIdsInBasket(): ArrayList<String> {
        var itemIds = ArrayList<String>()
        salesHeader.lines?.let {
            itemIds.addAll(
                it.map { salesLine -> salesLine.item?.id }.filterNotNull()
            )
        }
        return itemIds
    }

    /**
     * Returns the quantity of the matching top-level line, or 0.0 when there is none.
     */
    @JvmStatic
    fun getBasketQuantityOfItem(
        item: Item,
        unitOfMeasure: UnitOfMeasure,
        preOrderCampaignNo: String = "",
        preOrderCampaignLineNo: Int = 0,
        customUnitPrice: Double = -1.0
    ): Double {
        val index = getIndexOfItem(
            item,
            unitOfMeasure,
            preOrderCampaignNo,
            preOrderCampaignLineNo,
            customUnitPrice
        )
        if (index != IndexNotFound) {
            return salesLines[index]?.quantity ?: 0.0
        } else {
            return 0.0
        }
    }

    /**
     * Returns the index of the first top-level line that matches. The unit of measure is compared
     * by id here, whereas shouldMerge compares it by code. A line whose preOrderCampaignNo is null
     * never matches, not even the default "". Deposit child lines never match, because
     * parentLineNo must be 0.
     */
    @JvmStatic
    fun getIndexOfItem(
        item: Item, unitOfMeasure: UnitOfMeasure,
        preOrderCampaignNo: String = "",
        preOrderCampaignLineNo: Int = 0,
        customUnitPrice: Double = -1.0
    ): Int {
        for ((i, line) in salesLines.withIndex()) {
            // customUnitPrice is not compared; lines match on item, unit of measure and campaign only
            if (line.item?.id?.contentEquals(item.id) == true
                && line.unitOfMeasure?.id?.contentEquals(unitOfMeasure.id) == true
                && line.parentLineNo == 0
                && line.preOrderCampaignLineNo == preOrderCampaignLineNo
                && line.preOrderCampaignNo?.contentEquals(preOrderCampaignNo) == true
            ) {
                return i
            }
        }
        return IndexNotFound
    }

    /**
     * Unlike getIndexOfItem, this compares the unit of measure by code, requires unitPrice to
     * equal customUnitPrice exactly, and includes child lines. It returns the id of the first
     * match, or "" when none matches. setItem, setLine and importProducts store -1.0 as unitPrice,
     * so the default customUnitPrice matches lines they wrote. A null campaign number on a line
     * does not equal "".
     */
    fun getLine(
        item: Item,
        unitOfMeasureCode: String,
        preOrderCampaignNo: String = "",
        preOrderCampaignLineNo: Int = 0,
        customUnitPrice: Double = -1.0
    ): String {
        for (line in salesLines) {
            Log.d("my_test", "" +
                    "\n--> ${line?.item?.id} " +
                    "\n --> ${line?.unitOfMeasure?.code} " +
                    "\n --> ${line.preOrderCampaignNo} " +
                    "\n --> ${line.preOrderCampaignLineNo} " +
                    "\n--> ${line.unitPrice} " +
                    "\n ")
            if (line?.item?.id == item.id
                && line.unitOfMeasure?.code == unitOfMeasureCode
                && line.preOrderCampaignNo == preOrderCampaignNo
                && line.preOrderCampaignLineNo == preOrderCampaignLineNo
                && line.unitPrice == customUnitPrice
            ) {
                // line.id!! throws when a matching line has no id.
                return line.id!!
            }
        }
        return ""
    }

    /**
     * Lowers an item's top-level line by quantity through setItem in decrease mode. If the line
     * reaches exactly zero, setItem removes it through deleteItem. For example, a line of 3
     * decreased by 1 becomes 2, and a line of 1 decreased by 1 is deleted.
     */
    @JvmStatic
    fun decreaseItem(
        item: Item, quantity: Double, unitOfMeasure: UnitOfMeasure,
        preOrderCampaignNo: String = "", preOrderCampaignLineNo: Int = 0,
        completion: BasketCallback?
    ) {
        // Asks for the list price at the current basket quantity minus one, with the campaign
        // number, and passes the price on to setItem.
        val priceRes = PriceCalculator.getInstance().getListPrice(
            item, unitOfMeasure,
            getBasketQuantityOfItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo) - 1,
            preOrderCampaignNo
        )
        // newDesignEnabled!! throws when the app setting is null.
        val index: Int = if (Utils.appSetting?.newDesignEnabled!!)
            getIndexOfItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo, priceRes.price)
        else
            getIndexOfItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo)

        if (index != IndexNotFound) {
            val currentLine = salesLines[index]
            // The actual price line for the customer's id, price group and discount group is
            // passed as originalPriceListLine. With calculateAllLines false,
            // updateBasketWithHeader then recalculates from this line, its original quantity and
            // this price line. Utils.customer!! throws when no customer is selected.
            val actualPriceLine =
                currentLine!!.getActualPriceLine(
                    Utils.customer!!.id,
                    Utils.customer!!.priceGroup,
                    Utils.customer!!.discountGroup
                )
            setItem(
                item, quantity, unitOfMeasure, priceRes.price,null, preOrderCampaignNo,
                preOrderCampaignLineNo, decreaseEnabled = true, increaseEnabled = false, currentLine.quantity,
                actualPriceLine, calculateAllLines = false, completion = completion
            )
        }
        else {
            // With no line present, -quantity is passed in increase mode, so checkRulesForItem
            // sees a negative quantity. For example, 1.0 becomes -1.0 and, unless an earlier rule
            // applies, completion receives an EnterNewQuantity failure.
            setItem(
                item, -quantity, unitOfMeasure, priceRes.price,null, preOrderCampaignNo,
                preOrderCampaignLineNo, decreaseEnabled = false, increaseEnabled = true, completion = completion
            )
        }
    }

    /**
     * Raises an item's top-level line by quantity, or creates the line with that quantity, through
     * setItem. An unavailable price on a non-campaign line stops it with a message.
     */
    @JvmStatic
    fun increaseItem(
        item: Item, quantity: Double, unitOfMeasure: UnitOfMeasure,
        preOrderCampaignNo: String = "", preOrderCampaignLineNo: Int = 0,
        completion: BasketCallback?
    ) {
        // Asks for the list price at the current basket quantity plus one; no campaign number is
        // passed here, unlike in decreaseItem.
        val priceRes = PriceCalculator.getInstance().getListPrice(
            item, unitOfMeasure,
            getBasketQuantityOfItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo) + 1,
            null
        )

        // This return shows a message but never calls completion, so the caller's callback gets no
        // result on this path.
        if (priceRes.price == PriceCalculator.UNAVAILABLE && preOrderCampaignLineNo == 0) {
            MessageManager.showMessage(TranslationManager.translate("UnitOfMeasureUnavailable"))
            return
        }
        val index = getIndexOfItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo, priceRes.price)
         // For an existing line, increase mode adds quantity to it. For a new line, no mode flag
         // is set, so the quantity becomes the line's absolute value.
         if (index != IndexNotFound) {
             val currentLine = salesLines[index]
             val actualPriceLine =
                 currentLine!!.getActualPriceLine(
                     Utils.customer!!.id,
                     Utils.customer!!.priceGroup,
                     Utils.customer!!.discountGroup
                 )
             setItem(
                 item,
                 quantity,
                 unitOfMeasure,
                 priceRes.price,
                 null,
                 preOrderCampaignNo,
                 preOrderCampaignLineNo,
                 decreaseEnabled = false,
                 increaseEnabled = true,
                 currentLine.quantity,
                 actualPriceLine,
                 calculateAllLines = false,
                 completion = completion
             )
        }
         else {
            setItem(
                item, quantity, unitOfMeasure, priceRes.price,null,
                preOrderCampaignNo,preOrderCampaignLineNo,
                calculateAllLines = false,
                completion =  completion
            )
             Log.d("test_log", "1 index not found, created new line unitPrice : ${priceRes.price}")
        }

    }

    /**
     * Sets an item's line to an absolute quantity. An existing line passes its own stored
     * unitPrice and a new one passes the list price for that quantity. calculateAllLines stays
     * null, which updateBasketWithHeader treats as a full recalculation.
     */
    @JvmStatic
    fun setItem(
        item: Item, quantity: Double, unitOfMeasure: UnitOfMeasure,
        preOrderCampaignNo: String = "", preOrderCampaignLineNo: Int = 0,
        completion: BasketCallback?
    ) {
        val priceRes = PriceCalculator.getInstance().getListPrice(
            item, unitOfMeasure,
            quantity,
            preOrderCampaignNo
        )

         val index = getIndexOfItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo)
         if (index != IndexNotFound) {
             val salesLine = salesLines[index]!!
             setItem(item, quantity, unitOfMeasure, salesLine.unitPrice, null, preOrderCampaignNo,
                 preOrderCampaignLineNo, completion = completion
             )
        } else {
             setItem(
                 item, quantity, unitOfMeasure, priceRes.price,null, preOrderCampaignNo, preOrderCampaignLineNo,
                 completion = completion
             )
        }
    }

    /**
     * Sets a given line to an absolute quantity, with the same rule and credit checks as setItem.
     * A quantity of zero deletes the line and its deposit children.
     */
    @JvmStatic
    fun setLine(
        line: SalesLine, quantity: Double, unitOfMeasure: UnitOfMeasure, unitPrice: Double,
        completion: BasketCallback?
    ) {

        if (quantity == 0.0) {
            deleteLine(line, completion)
        } else {
            var hasError = false
            // line.preOrderCampaignNo!! throws for a line without a campaign number. Both mode
            // flags stay null, so checkRulesForItem treats quantity as the target total.
            useInTransaction(getRealmInstance()) { realm ->
                val checkRulesResult = checkRulesForItem(
                    line.item!!, quantity, line.quantity, unitOfMeasure, unitPrice = unitPrice,
                    preOrderCampaignLineNo = line.preOrderCampaignLineNo, preOrderCampaignHeaderNo = line.preOrderCampaignNo!!
                )
                checkRulesResult?.let {
                    completion?.onFailure(it)
                    // The transaction is cancelled inside the block. Because
                    // return@useInTransaction leaves only the lambda, hasError keeps the broadcast
                    // and onSuccess after the block from running.
                    realm.cancelTransaction()
                    hasError = true
                    return@useInTransaction
                }

                line.unitPrice = -1.0

                line.quantity = quantity

                if (line.item?.hasDeposit!!) {
                    addOrSetDepositForLine(line, quantity)
                }
                // The credit check runs after calculateAmounts, so the header gross already
                // includes the new quantity and no line amount is passed.
                // creditLimitCheckonSalesLine!! throws when the setting is null.
                salesHeader.calculateAmounts()
                if (Utils.appSetting?.creditLimitCheckonSalesLine!! && !hasEnoughCreditForLine()) {
                    realm.cancelTransaction()

                    completion?.onFailure(
                        BasketResult.create(
                            TranslationManager.translate("InsufficientBalance")
                        )
                    )
                    hasError = true
                    return@useInTransaction
                }
                // The line is written only after both checks have passed.
                realm.insertOrUpdate(line)
            }
            if (!hasError) {
                updateBasketWithHeader(
                    newItemAddedToBasket = false, itemId = line.item?.id
                )
                completion?.onSuccess(null)
            }
        }
    }

    /**
     * Keeps the deposit child lines of a line in step with its quantity: for each DepositReference
     * of the line's item and unit, it creates, updates or deletes the child whose item is the
     * deposit item and whose parentLineNo is the line's lineNo. Its writes need the caller's open
     * transaction, which every caller in this object provides.
     */
    @JvmStatic
    fun addOrSetDepositForLine(line: SalesLine, quantity: Double) {
        val realm = getRealmInstance()
        // use closes this Realm instance when the block ends.
        realm.use { r ->

            val depositItems =
                r
                    .where(DepositReference::class.java)
                    .equalTo("itemId", line.item?.id!!)
                    .equalTo("unitOfMeasureId", line.unitOfMeasure?.id)
                    .findAll() ?: return
            // The reference index i offsets new deposit line numbers. A parent of 20000 with two
            // references gives 20001 and 20002, which stay below the 30000 that setItem would give
            // the next new line.
            for (i in 0 until depositItems.size) {

                val depositItem = depositItems[i]!!
                depositItem.setValues()

                // The division rounds down to a whole number, so only whole packs count. For
                // example, quantity 25.0 over a pack of 12 gives 2, while 11.0 over 12 gives 0.
                // depositItem.quantity must not be zero.
                val multiplier = quantity.toString().toBigDecimal()
                    .divide(depositItem.quantity.toBigDecimal(), 0, RoundingMode.DOWN).toInt()
                // A whole number of packs updates or creates the child; zero packs removes it. For
                // example, lowering a line from 12 to 11 with a pack of 12 deletes its deposit
                // line.
                if (multiplier != 0) {
                    // A reference without a deposit item object is skipped in both branches.
                    if (depositItem.deopositItem != null) {
                        val index = salesLines.indexOfFirst {
                            contentEqualsWith(
                                it.item?.id,
                                depositItem.depositItemId
                            ) && it.parentLineNo == line.lineNo
                        }

                        if (index != -1) { //Already added
                            // The child holds packs times depositQuantity; for example, 2 packs
                            // with depositQuantity 6 give 12.
                            salesLines[index]!!.quantity =
                                multiplier * depositItem.depositQuantity
                        } else
                        {
                            // Created in the deposit item's base unit. The quantity given to
                            // initWithItem is overwritten on the next line with packs times
                            // depositQuantity. The parentLineNo link is what deleteLine,
                            // mergeLinesWithSameItems and the campaign checks use to find the
                            // children.
                            val newDepositLine = SalesLine.initWithItem(
                                item = depositItem.deopositItem,
                                unitOfMeasure = depositItem.deopositItem?.objBaseUnitOfMeasure,
                                lineNo = line.lineNo + 1 + i,
                                quantity = multiplier.toDouble()
                            )
                            newDepositLine.quantity = multiplier * depositItem.depositQuantity
                            newDepositLine.parentLineNo = line.lineNo
                            newDepositLine.checkAndCreateActualPriceWhenAddedBasket()
                            // The child is both stored and appended to the basket's list, so it
                            // appears among salesLines.
                            r.insertOrUpdate(newDepositLine)
                            salesLines.add(newDepositLine)
                        }
                    }
                } else {
                    if (depositItem.deopositItem != null) {
                        val index = salesLines.indexOfFirst {
                            contentEqualsWith(
                                it.item?.id,
                                depositItem.depositItemId
                            ) && it.parentLineNo == line.lineNo
                        }

                        if (index != -1) {
                            salesLines[index]?.deleteFromRealm()
                        }

                    }
                }
                }
            }
        }

    //for checking if the product has a campaign rules, which had expired or deleted
    @JvmStatic
    fun checkCampaignLine(realm: Realm) {
        // Lines are collected first and deleted after the loop, so the list being iterated is not
        // changed under it.
        val linesToBeDeleted = RealmList<SalesLine>()

        if (salesLines.size != 0) {
            useInTransaction(realm) {
                for (line in salesLines) {
                    if (line != null) {
                        // Only lines with a campaign number and a non-zero campaign line number
                        // are checked; all other lines are kept.
                        if (line.preOrderCampaignNo != null && line.preOrderCampaignLineNo != 0) {
                            val preOrderCampaignLine = it
                                .where(PreOrderCampaignLine::class.java)
                                .equalTo("lineNo", line.preOrderCampaignLineNo)
                                .and()
                                .equalTo("headerNo", line.preOrderCampaignNo)
                                .findFirst()
                            if (preOrderCampaignLine == null) {
                                if (line.item?.hasDeposit!!) {
                                    linesToBeDeleted.addAll(
                                        salesLines.where().equalTo("parentLineNo", line.lineNo).findAll()
                                    )
                                }
                                linesToBeDeleted.add(
                                    salesLines.where().equalTo(
                                        "id", line.id
                                    ).findFirst()
                                )
                                continue
                            }

                            // Only the date part before "T" is parsed, as yyyy-MM-dd at midnight.
                            // The start day is therefore inside the window, but any moment after
                            // midnight on the end day already counts as after the end, so lines
                            // are removed on the end day itself.
                            if (preOrderCampaignLine.orderDateStart != null && preOrderCampaignLine.orderDateEnd != null) {
                                val orderDateStart =
                                    preOrderCampaignLine.orderDateStart!!.split("T")[0]
                                val orderDateEnd =
                                    preOrderCampaignLine.orderDateEnd!!.split("T")[0]
                                val simpleDateFormat = SimpleDateFormat(("yyyy-MM-dd"))
                                // A date that fails to parse throws here; the exception is ignored
                                // and the line is kept.
                                try {
                                    val convertedOrderDateStart =
                                        simpleDateFormat.parse(orderDateStart)
                                    val convertedOrderDateEnd = simpleDateFormat.parse(orderDateEnd)
                                    val currentDate = Calendar.getInstance().time
                                    if (currentDate.after(convertedOrderDateEnd) || currentDate.before(
                                            convertedOrderDateStart
                                        )
                                    ) {
                                        if (line.item?.hasDeposit!!) {
                                            linesToBeDeleted.addAll(
                                                salesLines.where()
                                                    .equalTo("parentLineNo", line.lineNo)
                                                    .findAll()
                                            )
                                        }
                                        linesToBeDeleted.add(
                                            salesLines.where().equalTo("id", line.id)
                                                .findFirst()
                                        )
                                    }
                                } catch (e: Exception) {
                                }
                            } else {
                                if (line.item?.hasDeposit!!) {
                                    linesToBeDeleted.addAll(
                                        salesLines.where().equalTo("parentLineNo", line.lineNo).findAll()
                                    )
                                }
                                linesToBeDeleted.add(
                                    salesLines.where().equalTo("id", line.id).findFirst()
                                )
                            }
                        }
                    }
                }
                // Each collected line is deleted by id through a Realm query. The header is
                // deleted as soon as no lines remain.
                for (line in linesToBeDeleted) {
                    it.where(SalesLine::class.java).equalTo("id", line.id).findAll().deleteAllFromRealm()
                    if ((salesHeader.lines?.size ?: 0) == 0) {
                        salesHeader.deleteFromRealm()
                    }
                }
            }
            // Runs after the block so the recalculation and the broadcast see the deletions.
            updateBasketWithHeader()
        }
    }

    // for deleting the line if the preOrder campaign for a parked order had expired or deleted
    @JvmStatic
    fun checkCampaignLineForParked(
        salesLines: RealmList<SalesLine>,
        realm: Realm,
        salesHeader: SalesHeader
    ) {
        val linesToBeDeleted = RealmList<SalesLine>()
        if (salesLines.size != 0) {
            useInTransaction(realm) {
                for (line in salesLines) {
                    if (line != null) {
                        if (line.preOrderCampaignNo != null && line.preOrderCampaignLineNo != 0) {
                            val preOrderCampaignLine = it
                                .where(PreOrderCampaignLine::class.java)
                                .equalTo("lineNo", line.preOrderCampaignLineNo)
                                .and()
                                .equalTo("headerNo", line.preOrderCampaignNo)
                                .findFirst()
                            if (preOrderCampaignLine == null) {
                                if (line.item?.hasDeposit!!) {
                                    linesToBeDeleted.addAll(
                                        salesLines.where().equalTo("parentLineNo", line.lineNo).findAll()
                                    )
                                }
                                linesToBeDeleted.add(salesLines.where().equalTo("id", line.id).findFirst())
                                continue
                            }

                            if (preOrderCampaignLine.orderDateStart != null && preOrderCampaignLine.orderDateEnd != null) {
                                val orderDateStart =
                                    preOrderCampaignLine.orderDateStart!!.split("T")[0]
                                val orderDateEnd =
                                    preOrderCampaignLine.orderDateEnd!!.split("T")[0]
                                val simpleDateFormat = SimpleDateFormat(("yyyy-MM-dd"))
                                try {
                                    val convertedOrderDateStart =
                                        simpleDateFormat.parse(orderDateStart)
                                    val convertedOrderDateEnd = simpleDateFormat.parse(orderDateEnd)
                                    val currentDate = Calendar.getInstance().time
                                    if (currentDate.after(convertedOrderDateEnd) || currentDate.before(
                                            convertedOrderDateStart
                                        )
                                    ) {
                                        if (line.item?.hasDeposit!!) {
                                            linesToBeDeleted.addAll(
                                                salesLines.where()
                                                    .equalTo("parentLineNo", line.lineNo)
                                                    .findAll()
                                            )
                                        }
                                        linesToBeDeleted.add(
                                            salesLines.where().equalTo("id", line.id).findFirst()
                                        )
                                    }
                                } catch (e: Exception) {
                                }
                            } else {
                                if (line.item?.hasDeposit!!) {
                                    linesToBeDeleted.addAll(
                                        salesLines.where().equalTo("parentLineNo", line.lineNo).findAll()
                                    )
                                }
                                linesToBeDeleted.add(
                                    salesLines.where().equalTo("id", line.id).findFirst()
                                )
                            }
                        }
                    }
                }
                for (line in linesToBeDeleted) {
                    it.where(SalesLine::class.java).equalTo("id", line.id).findAll().deleteAllFromRealm()
                    if ((salesHeader.lines?.size ?: 0) == 0) {
                        salesHeader.deleteFromRealm()
                    }
                }
            }
        }
    }

    /**
     * Deletes the matching top-level line and its deposit children. When no line matches it still
     * reports success, so "nothing to delete" is not a failure.
     */
    @JvmStatic
    fun deleteItem(
        item: Item, unitOfMeasure: UnitOfMeasure,
        preOrderCampaignNo: String = "", preOrderCampaignLineNo: Int = 0,
        completion: BasketCallback?, unitPrice: Double = -1.0
    ) {
        val index = getIndexOfItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo, unitPrice)
        if (index != IndexNotFound)
            deleteLine(salesLines[index]!!, completion)
        else
            completion?.onSuccess(null)
    }

    /**
     * Deletes a line, and its deposit children when its item has deposits, recalculates the
     * header, deletes the header if the basket is now empty, then broadcasts and reports success.
     */
    @JvmStatic
    fun deleteLine(line: SalesLine, completion: BasketCallback?) {
        // The item id is read before deletion, because a deleted Realm object can no longer be
        // read; it is sent in the broadcast.
        var itemId = line.item?.id
        useInTransaction(getRealmInstance()) {

            // hasDeposit!! throws when the flag is null. The children, found by parentLineNo, are
            // removed before the line itself.
            if (line.item?.hasDeposit!!) { //deleting all deposits related to a product
                salesLines.where()
                    .equalTo("parentLineNo", line.lineNo)
                    .findAll().deleteAllFromRealm()
            }
            salesLines
                .where()
                .equalTo("id", line.id)
                .findAll()
                .deleteAllFromRealm()
            salesHeader.calculateAmounts()
            // An emptied basket loses its header; the next salesHeader access creates a new one.
            if (salesLines.isEmpty()) {
                salesHeader.deleteFromRealm()
            }
        }
        updateBasketWithHeader(
            false, itemId = itemId
        )
        completion?.onSuccess(null)
    }


    /**
     * Recalculates the header amounts and broadcasts the basket change with the given extras. It
     * must run after any transaction of the caller has ended, because executeTransaction begins
     * its own.
     */
    @JvmStatic
    fun updateBasketWithHeader(
        newItemAddedToBasket: Boolean = false, itemId: String? = null,
        line: SalesLine? = null, originalLineQuantity: Double? = null,
        originalPriceListLine: ListPrice? = null, calculateAllLines: Boolean? = true,
        updateAllItems: Boolean? = false
    ) {
        // When EdafApplication.realm is null the recalculation is skipped, but the broadcast is
        // still sent if a context exists.
        EdafApplication.realm?.executeTransaction {
            // Only false selects the single-line recalculation with line, originalLineQuantity and
            // originalPriceListLine; true and null both recalculate everything.
            if (calculateAllLines == false)
                salesHeader.calculateAmounts(line, originalLineQuantity, originalPriceListLine)
            else
                salesHeader.calculateAmounts()
        }
        updateBasketIntent.putExtra("newItemAddedToBasket", newItemAddedToBasket)
        updateBasketIntent.putExtra("itemId", itemId)
        updateBasketIntent.putExtra("updateAllItems", updateAllItems)
        // lineNo is null when no line is given.
        updateBasketIntent.putExtra("lineNo", line?.lineNo)
        EdafApplication.context?.sendBroadcast(updateBasketIntent)
    }

    /**
     * Central write path. It finds the top-level line or prepares a new one, checks the rules,
     * applies the quantity in decrease, set or increase mode, syncs deposits, checks credit
     * against the gross change and stores the line. It then broadcasts and reports success, or on
     * failure cancels the transaction and reports the failure once.
     */
    @JvmStatic
    fun setItem(
        item: Item, quantity: Double, unitOfMeasure: UnitOfMeasure, unitPrice: Double, note: String?,
        preOrderCampaignNo: String = "", preOrderCampaignLineNo: Int = 0,
        decreaseEnabled: Boolean = false, increaseEnabled: Boolean = false, originalLineQuantity: Double? = null,
        originalPriceListLine: ListPrice? = null, calculateAllLines: Boolean? = null,
        completion: BasketCallback?
    ) {

        var salesLine: SalesLine? = null
        // Zero quantity, in any mode, deletes the line through deleteItem, which reports to
        // completion itself.
        if(quantity == 0.0) {
            deleteItem(
                item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo,
                completion = completion
            )
        } else {
            var newLineAdded = false
            var hasError = false
            useInTransaction(getRealmInstance()) { realm ->
                val index =
                    getIndexOfItem(
                        item,
                        unitOfMeasure,
                        preOrderCampaignNo,
                        preOrderCampaignLineNo,
                        unitPrice
                    )
                salesLine =
                    if (index != IndexNotFound) {
                        salesLines[index]!!
                    } else {
                        SalesLine.initWithItem(
                            item, unitOfMeasure,
                            (salesLines.sort("lineNo", Sort.ASCENDING)
                                ?.lastOrNull()?.lineNo ?: 0) + 10000,
                            0.0, preOrderCampaignNo = preOrderCampaignNo,
                            preOrderCampaignLineNo = preOrderCampaignLineNo
                        )
                    }
                // The actual price is created only for a new line, before the rule check.
                if (index == IndexNotFound)
                    salesLine?.checkAndCreateActualPriceWhenAddedBasket()


                // The rules see the line's current quantity and the mode flags, so the limits
                // apply to the quantity the line will have afterwards.
                val checkRulesResult = checkRulesForItem(
                    item,
                    quantity,
                    salesLine?.quantity ?: 0.0,
                    unitOfMeasure,
                    unitPrice,
                    preOrderCampaignLineNo,
                    preOrderCampaignNo,
                    increaseEnabled,
                    decreaseEnabled
                )
                checkRulesResult?.let {
                    completion?.onFailure(it)
                    // Cancelling discards the prepared line and any other change made in this
                    // transaction. hasError stops the broadcast and onSuccess after the block.
                    realm.cancelTransaction()
                    hasError = true
                    return@useInTransaction
                }


                // The header gross already holds an existing line as it is before this change.
                val grossBefore = if (index != IndexNotFound) salesLine!!.grossAmount else BigDecimal.ZERO
                salesLine?.unitPrice = -1.0
                if(note != null && note.isNotEmpty())
                    salesLine?.note = note
                // With a line at 3.0: decrease by 1 gives 2.0, setting 5 gives 5.0, and increase
                // by 2 gives 5.0.
                if (decreaseEnabled) {
                    salesLine?.quantity = (salesLine?.quantity ?: 0.0).roundToAndAdd(numAdded = quantity * -1.0)
                } else if (!increaseEnabled)
                    salesLine?.quantity = quantity
                else {
                    salesLine?.quantity = (salesLine?.quantity ?: 0.0).roundToAndAdd(numAdded = quantity)
                }

                // hasDeposit!! throws when the flag is null. The deposit children follow the new
                // quantity before the credit check.
                if (item.hasDeposit!!) {
                    addOrSetDepositForLine(salesLine!!, salesLine?.quantity ?: 0.0)
                }

                // The header amounts have not been recalculated yet, so the change of the line's
                // gross (the whole gross of a new line) is added explicitly here. setLine checks
                // only after calculateAmounts and therefore passes no line amount.
                if (Utils.appSetting?.creditLimitCheckonSalesLine!! && !hasEnoughCreditForLine(
                        (salesLine?.grossAmount ?: BigDecimal.ZERO).subtract(grossBefore)
                    )
                ) {
                    realm.cancelTransaction()
                    completion?.onFailure(
                        BasketResult.create(
                            TranslationManager.translate("InsufficientBalance")
                        )
                    )
                    hasError = true
                    return@useInTransaction
                }

                // A new line is appended only after every check has passed, so a refused new line
                // never enters the basket.
                if (index == IndexNotFound) {
                    newLineAdded = true
                    salesLines.add(salesLine)
                }
                realm.insertOrUpdate(salesLine)

                // A line brought to exactly 0.0 by a decrease has its work committed here.
                // deleteItem then removes it with its deposit lines, broadcasts and reports
                // success.
                if (salesLine?.quantity == 0.0) {
                    realm.commitTransaction()
                    realm.close()
                    deleteItem(
                        item, unitOfMeasure, preOrderCampaignNo,
                        preOrderCampaignLineNo,
                        completion,
                        unitPrice
                    )
                    return@useInTransaction
                }

            }

            // A line decreased to zero was removed by deleteItem, which has reported it already.
            if (!hasError && salesLine?.isValid == true) {
                updateBasketWithHeader(
                    newItemAddedToBasket = newLineAdded, itemId = item.id,
                    line = salesLine,
                    originalLineQuantity, originalPriceListLine,
                    calculateAllLines = calculateAllLines
                )
                completion?.onSuccess(null)
            }
        }
    }

    /**
     * Returns the first failing rule as a BasketResult, or null when the change is allowed. The
     * order is: hidden item, stock, base unit of measure, negative quantity, price availability.
     */
    @JvmStatic
    fun checkRulesForItem(
        item: Item, quantity: Double, lineQuantity: Double, unitOfMeasure: UnitOfMeasure,
        unitPrice: Double, preOrderCampaignLineNo: Int = 0, preOrderCampaignHeaderNo: String = "",
        increaseEnabled: Boolean? = null, decreaseEnabled: Boolean? = null,
    ): BasketResult? {
        if (item.isHidden) {
            return BasketResult.create(
                TranslationManager.translate("YouCannotAddThisItemToBasket")
            )
        }
        var sumQty = quantity
        // sumQty is the quantity the line will have. With a line of 3 and quantity 2, increase
        // mode gives 5, decrease mode gives 1, and no mode or both flags null gives 2.
        if (increaseEnabled != null && decreaseEnabled != null) {
            if (increaseEnabled == true && decreaseEnabled == false) {
                sumQty += lineQuantity
            } else if (increaseEnabled == false && decreaseEnabled == true) {
                sumQty = lineQuantity - quantity
            }
        }
        // Stock is checked only when the line grows, so lowering a line is never refused.
        if (Utils.appSetting?.allowBuyingOutOfStockItems!!.not() && sumQty > lineQuantity) {
            // Inventory is divided by the unit's quantityPer, with null treated as 1. An inventory
            // of 24 with quantityPer 12 allows 2, so a sumQty of 3 is refused and 2 passes. Zero
            // or negative inventory is always refused when the line grows.
            if (item.inventoryQuantity <= 0)
                return BasketResult.create(
                    TranslationManager.translate("ItemIsOutOfStock")
                )
            else if (item.inventoryQuantity / (unitOfMeasure.quantityPer?.toDouble()
                    ?: 1.0) < sumQty
            ) {
                return BasketResult.create(
                    TranslationManager.translate("EnteredQuantityExceedsInventoryQuantity")
                )
            }
        }
        // Selling in the base unit is refused when the setting disallows it, unless the base unit
        // is also the item's sales unit.
        if (Utils.appSetting?.baseUnitOfMeasureSalesAllowed!!.not()
            && contentEqualsWith(unitOfMeasure.code, item.objBaseUnitOfMeasure?.code)
            && !contentEqualsWith(item.objBaseUnitOfMeasure?.code, item.objSalesunitOfMeasure?.code)
        ) {
            return BasketResult.create(
                TranslationManager.translate("CannotSellFromThisUnitOfMeasure")
            )
        }
        // This tests the raw quantity, not sumQty. Decreases pass positive amounts, so only a
        // negative input, such as from decreaseItem's branch for a missing line, fails here.
        if (quantity < 0) {
            return BasketResult.create(TranslationManager.translate("EnterNewQuantity"))
        }

        // A price is required only for non-campaign changes; a non-zero campaign line number or a
        // non-empty campaign header number skips this check.
        if (item.getActualPrice(unitOfMeasure, quantity) == PriceCalculator.UNAVAILABLE && preOrderCampaignLineNo == 0 && preOrderCampaignHeaderNo == "") {
            return BasketResult.create(TranslationManager.translate("UnitOfMeasureUnavailable"))
        }

        return null
    }

    @JvmStatic
    fun getTotalQuantityOfBasket(): Int {
        // Returns the header's totalQuantity; reading salesHeader may create a header when none
        // exists.
        return salesHeader.totalQuantity
    }

    /**
     * The literal "NONECODE" leaves the stored code unchanged, null clears it, and any other value
     * is stored. No broadcast is sent.
     */
    @JvmStatic
    fun setShipmentAddressCode(code: String?) {
        useInTransaction(getRealmInstance()) {
            if (code != "NONECODE") {
                salesHeader.shipToAddressCode = code
            }
        }
    }

    /**
     * This and the setters below each write one field of the active header in a transaction and
     * send no broadcast; reading salesHeader may create the header first.
     */
    @JvmStatic
    fun setRequestedShipmentDateOfActiveSalesHeader(date: Date) {
        useInTransaction(getRealmInstance()) { salesHeader.requestedShipmentDate = date }
    }

    @JvmStatic
    fun setDailyPriorityOfActiveSalesHeader(dailyPriority: Int) {
        useInTransaction(getRealmInstance()) { salesHeader.dailyPriority = dailyPriority }
    }

    @JvmStatic
    fun setCommentOfActiveSalesHeader(comment: String?) {
        useInTransaction(getRealmInstance()) { salesHeader.comment = comment }
    }

    @JvmStatic
    fun setDirectShipmentOfActiveSalesHeader(directShipment: Boolean) {
        useInTransaction(getRealmInstance()) { salesHeader.direcShipment = directShipment }
    }

    @JvmStatic
    fun setMultiUserId(userId: String?) {
        useInTransaction(getRealmInstance()) { salesHeader.multiUserId = userId }

    }

    @JvmStatic
    fun setTypeOfActiveSalesHeader(type: Int) {
        useInTransaction(getRealmInstance()) { salesHeader.type = type }
    }

    /**
     * Returns the Active header of the given customer for the current user, creating one when none
     * exists. The created header is the managed object returned by copyToRealmOrUpdate.
     */
    @JvmStatic
    fun getSelectedCustomerSalesHeader(customerId: String): SalesHeader {
        val realm = getRealmInstance()
        var selectedCustomerSalesHeader = realm
            .where(SalesHeader::class.java)
            .equalTo("status", SalesHeader.Status.Active.value)
            .equalTo("customerId", customerId)
            .equalTo("salesPersonId", Utils.user?.id)
            .findFirst()
        if (selectedCustomerSalesHeader == null) {
            // Inside a caller's transaction (continueOrder) the header is saved in that one.
            val inTransaction = realm.isInTransaction
            if (!inTransaction) realm.beginTransaction()
            selectedCustomerSalesHeader = realm.copyToRealmOrUpdate(createSalesHeader(customerId))
            if (!inTransaction) realm.commitTransaction()
        }

        realm.close()
        return selectedCustomerSalesHeader
    }

    /**
     * Builds an unmanaged Active header with a fresh random UUID id, the current time, an empty
     * comment, priority 0, no direct shipment and type 1. The caller must store it.
     */
    @JvmStatic
    fun createSalesHeader(customerId: String?): SalesHeader {
        val header = SalesHeader()
        // A null customerId falls back to customerIdFromSP, the same value that
        // getActiveSalesHeader queries with.
        header.customerId = customerId ?: Utils.customerIdFromSP
        header.salesPersonId = Utils.user?.id
        header.id = UUID.randomUUID().toString()
        header.status = SalesHeader.Status.Active.value
        header.date = Calendar.getInstance().time
        header.comment = ""
        header.dailyPriority = 0
        header.direcShipment = false
        header.type = 1
        return header
    }

    @JvmStatic
    fun setNote(note: String?, line: SalesLine) {
        // A null note is stored as ""; the broadcast that follows does a full recalculation.
        useInTransaction(getRealmInstance()) { line.note = (note ?: "") }
        updateBasketWithHeader()
    }

    /**
     * Deletes every line and then the header. The cached header becomes invalid, so the next
     * access creates a new one. The broadcast sets updateAllItems to true.
     */
    @JvmStatic
    fun removeAllItemsFromBasket() {
        useInTransaction(getRealmInstance()) {
            salesLines.deleteAllFromRealm()
            salesHeader.deleteFromRealm()
        }
        updateBasketWithHeader(updateAllItems = true)
    }

    /**
     * Saves the header's park JSON to the server. An error reports a failure and leaves the basket
     * untouched. On success the active header record is deleted, the cache cleared, the change
     * broadcast and onSuccess given the response.
     */
    @JvmStatic
    fun sendParkedHeaderToServer(header: SalesHeader, completion: BasketCallback?) {

        apiRequest.saveParkedOrderToCloud(JSONObject(header.getJsonForPark().toString())) { error, response ->
            error?.let {
                completion?.onFailure(BasketResult.create(it))
                return@saveParkedOrderToCloud
            }
            getRealmInstance().executeTransaction {
                salesHeader.deleteFromRealm()
            }
            currentSalesHeader = null
            updateBasketWithHeader()
            completion?.onSuccess(response)
        }
    }

    /**
     * In one transaction, deletes the customer's current Active header and sets the order with the
     * given id to Active. getSelectedCustomerSalesHeader creates a header first when none exists,
     * so there is always one to delete. The given id must exist and customerId must be non-null,
     * or the !! throws.
     */
    @JvmStatic
    fun continueOrder(header: SalesHeader) {
        val id = header.id
        useInTransaction(getRealmInstance()) {
            getSelectedCustomerSalesHeader(header.customerId!!).deleteFromRealm()
            val activeOrder = it
                .where(SalesHeader::class.java)
                .equalTo("id", id)
                .findFirst()!!

            activeOrder.status = SalesHeader.Status.Active.value
            it.insertOrUpdate(activeOrder)
        }
        updateBasketWithHeader()
    }

    /**
     * Adds posted lines to the basket, adding to the quantity of existing top-level lines. Unknown
     * items or units, non-positive quantities and rule failures are skipped one by one. A single
     * credit check then covers the whole import.
     */
    fun importProducts(lines : List<PostedLine>, completion: BasketCallback?) {
        var lastLine: SalesLine? = null
        useInTransaction(getRealmInstance()) { realm ->
            lines.forEach {
                // Deposit items are excluded, so deposits are created only through
                // addOrSetDepositForLine.
                val item = Item.getItemQuery(realm, it.itemId, false).equalTo("isDeposit", false).findFirst()
                var unitOfMeasure: UnitOfMeasure? = null
                if (item != null) {
                    // The unit is matched by code, and the last matching entry wins;
                    // itemUnitOfMeasures!! throws when it is null.
                    item.itemUnitOfMeasures!!.forEach { uom ->
                        if(it.unitOfMeasureCode == uom.code)
                            unitOfMeasure = uom
                    }
                }
                if(item == null || unitOfMeasure == null || it.quantity <= BigDecimal.valueOf(0))
                    return@forEach

                // lineQuantity 0.0 and no mode flags make the rules check the imported quantity
                // alone. For example, an existing line of 5, an import of 3 and a stock of 6 in
                // the same unit pass the stock check, and the line ends at 8.
                val checkRules = checkRulesForItem(item, it.quantity.toDouble(), 0.0, unitOfMeasure!!, -1.0)
                if(checkRules != null) {
                    Log.d("importProducts error", "--> ${checkRules.message}")
                    return@forEach
                }
                // New lines are numbered 10000 above the highest lineNo, as in setItem.
                val index = getIndexOfItem(item, unitOfMeasure!!)
                val line = if (index != IndexNotFound)
                    salesLines[index]!!
                else {
                    (SalesLine.initWithItem(
                        item, unitOfMeasure!!,
                        (salesLines.sort("lineNo", Sort.ASCENDING)
                            ?.lastOrNull()?.lineNo ?: 0) + 10000,
                        0.0, "", 0
                    )).also {
                        it.checkAndCreateActualPriceWhenAddedBasket()
                        salesLines.add(it)
                    }
                }
                line.unitPrice = -1.0
                line.quantity = line.quantity.roundToAndAdd(numAdded = it.quantity.toDouble())
                Log.d("importProducts", "line.quantity --> ${it.quantity}")
                if (item.hasDeposit!!) {
                    addOrSetDepositForLine(line, line.quantity)
                }
                realm.insertOrUpdate(line)
                lastLine = line
            }
            // One recalculation and one credit check cover the whole import. A failure cancels
            // every line imported by this call, not only the last.
            salesHeader.calculateAmounts()
            if (Utils.appSetting?.creditLimitCheckonSalesLine!! && !hasEnoughCreditForLine(
                )) {
                realm.cancelTransaction()
                Log.d("importProducts", "cancelTransaction")
                completion?.onFailure(
                    BasketResult.create(
                        TranslationManager.translate("InsufficientBalance"),
                        BasketResult.ErrorCode.UNSPECIFIED
                    )
                )
                return@useInTransaction
            }
            // onSuccess is called inside the block, before the broadcast below.
            completion?.onSuccess(null)
        }
        // The broadcast runs after both success and failure. It carries lastLine and does a full
        // recalculation, because calculateAllLines keeps its default of true.
        updateBasketWithHeader(newItemAddedToBasket = false, line = lastLine)
    }



    /**
     * Archives the active header when it has lines and deletes it when it is empty, then clears
     * the cache so the next access finds or creates another header.
     */
    @JvmStatic
    fun moveArchiveFromBasket() {
        useInTransaction(getRealmInstance()) {
            if (salesLines.isNotEmpty()) {
                salesHeader.status = SalesHeader.Status.OrderArchived.value
            } else {
                salesHeader.deleteFromRealm()
            }
        }
        currentSalesHeader = null
        updateBasketWithHeader()
    }


    /**
     * Failure value passed to BasketCallback.onFailure. The private constructor forces creation
     * through create, where UNSPECIFIED is both the only code and the default.
     */
    class BasketResult private constructor(val message: String, private var code: ErrorCode) {

        enum class ErrorCode {
            UNSPECIFIED
        }

        companion object BasketResultFactory {
            fun create(
                message: String, code: ErrorCode = ErrorCode.UNSPECIFIED
            ): BasketResult {
                return BasketResult(message, code)
            }
        }
    }
}
