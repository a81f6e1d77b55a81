/*
 * Keeps an order in Realm and derives its totals from its lines. Both calculateAmounts overloads
 * go through priceLinesAndSum. It writes each chosen line's actualPrice from
 * SalesLine.currentUnitPrice, then sums every line's net amount, VAT and top-level quantity back
 * into the header's fields. getJson and the HTML page only read those stored fields, so they show
 * the totals of the last calculation, not fresh ones. getJsonForPark reuses getJson with the lines
 * and overrides the status it writes.
 */
package com.aldatix.models

import android.app.Activity
import android.text.TextUtils
import com.aldatix.R
import com.aldatix.managers.TranslationManager
import com.aldatix.models.struct.ListPrice
import com.aldatix.shared.utils.Utils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * An order: the customer's basket while [status] is Active. [type] 2 is a quote. [amount] is the
 * lines' net total, [vatAmount] its VAT and [grossAmount] both; the order [discount] (a
 * percentage) is applied by the server, and [directSalesAmount] (-1.0 until set) is the gross
 * after it. The names are the server's, also under snake-case parsing.
 */
open class SalesHeader : RealmObject() {
    /**
     * Realm primary key, so no two stored headers can share an id.
     */
    @PrimaryKey
    var id: String? = null
    @SerializedName(value = "customerId", alternate = ["customer_id"])
    var customerId: String? = null
    @SerializedName(value = "salesPersonId", alternate = ["sales_person_id"])
    var salesPersonId: String? = null
    /**
     * Holds a Status value; a new header starts as the active basket.
     */
    var status: Int = Status.Active.value
    var date: Date? = null
    var comment: String? = null
    @SerializedName(value = "dailyPriority", alternate = ["daily_priority"])
    var dailyPriority: Int = 0
    @SerializedName(value = "direcShipment", alternate = ["direc_shipment"])
    var direcShipment: Boolean = false
    var type: Int = 1
    @SerializedName(value = "quoteType", alternate = ["quote_type"])
    var quoteType: Int = 0
    @SerializedName(value = "showroomOrder", alternate = ["showroom_order"])
    var showroomOrder: Boolean = false
    @SerializedName(value = "shipToAddressCode", alternate = ["ship_to_address_code"])
    var shipToAddressCode: String? = null
    @SerializedName(value = "requestedShipmentDate", alternate = ["requested_shipment_date"])
    var requestedShipmentDate: Date? = null
    @SerializedName(value = "multiUserId", alternate = ["multi_user_id"])
    var multiUserId: String? = null
    var discount: Double = 0.0
    var amount: Double = 0.0
    @SerializedName(value = "vatAmount", alternate = ["vat_amount"])
    var vatAmount: Double = 0.0
    @SerializedName(value = "grossAmount", alternate = ["gross_amount"])
    var grossAmount: Double = 0.0
    @SerializedName(value = "directSalesAmount", alternate = ["direct_sales_amount"])
    var directSalesAmount: Double = -1.0
    @SerializedName(value = "totalQuantity", alternate = ["total_quantity"])
    var totalQuantity: Int = 0
    @SerializedName(value = "actualPriceChangedLineCount", alternate = ["actual_price_changed_line_count"])
    var actualPriceChangedLineCount: Int = 0
    /**
     * Deposit lines sit in this same list and are told apart by their parentLineNo.
     */
    var lines: RealmList<SalesLine>? = RealmList()

    /**
     * Only the Int value is stored in status; the enum is not kept in Realm.
     */
    enum class Status(val value: Int) {
        Active(0),
        Parked(1),
        OrderArchived(2)
    }

    /**
     * Prices every line again for the header's customer and sums the amounts.
     */
    fun calculateAmounts() {
        // A filter that accepts every line, so every line gets a new actualPrice before the sums.
        priceLinesAndSum { true }
    }

    /**
     * Prices again only [line] and its deposit lines, then sums the amounts of all lines; without
     * a valid line every line is priced again. The line's quantity and price before the change
     * ([originalLineQuantity], [originalPriceListLine]) are not needed, as the sums are taken anew.
     */
    fun calculateAmounts(line: SalesLine?, originalLineQuantity: Double?, originalPriceListLine: ListPrice?) {
        // A deleted or detached line fails isValid and can't be read, so every line is priced
        // again instead.
        if (line == null || !line.isValid) {
            calculateAmounts()
            return
        }
        // Read once up front so the filter compares against a plain number rather than reading the
        // line each time.
        val lineNo = line.lineNo
        priceLinesAndSum { it.lineNo == lineNo || it.parentLineNo == lineNo }
    }

    /**
     * When the header is managed by Realm, the caller must be inside a write transaction, since
     * this sets actualPrice on lines and the totals on the header.
     */
    private fun priceLinesAndSum(toPrice: (SalesLine) -> Boolean) {
        // A null list counts as empty, which sets every total and the count to zero.
        val lines = lines ?: RealmList()
        // One Realm instance and one customer lookup serve all the chosen lines, and use closes
        // the instance even if pricing throws.
        Realm.getDefaultInstance().use { realm ->
            val customer = Customer.getCustomer(realm, customerId)
            // currentUnitPrice takes the campaign line's price first, then a price set on the
            // line, then the customer's list price.
            lines.filter(toPrice).forEach { it.actualPrice = it.currentUnitPrice(realm, customer) }
        }
        // The sums are kept in BigDecimal so that adding many two-decimal amounts doesn't gather
        // binary rounding error.
        var net = BigDecimal.ZERO
        var vat = BigDecimal.ZERO
        var quantity = 0.0
        for (line in lines) {
            val lineNet = line.netAmount()
            net = net.add(lineNet)
            // VAT is rounded per line before it is summed: a net of 10.05 at 21% gives 2.1105,
            // stored as 2.11.
            vat = vat.add(
                lineNet.multiply(BigDecimal.valueOf(line.item?.vatPercentage ?: 0.0)).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
            )
            // Only lines of their own count toward the quantity, so deposit lines don't inflate
            // it.
            if (line.parentLineNo == 0) quantity += line.quantity
        }
        amount = net.toDouble()
        vatAmount = vat.toDouble()
        // Net and VAT are added as BigDecimal before conversion: 10.05 plus 2.11 gives exactly
        // 12.16.
        grossAmount = net.add(vat).toDouble()
        // roundToInt rounds ties upward, so quantities of 1.5 and 2 give 3.5, stored as 4.
        totalQuantity = quantity.roundToInt()
        // Counted last because the actualPrice values this compares have only just been set.
        actualPriceChangedLineCount = getActualPriceChangedLines().size
    }

    /**
     * The lines whose unit price differs from the one they were added at.
     */
    fun getActualPriceChangedLines(): List<SalesLine> =
        lines?.filter { it.isActualPriceChanged() } ?: emptyList()

    /**
     * Skips lines without an item, lists each id once in order of first appearance, and returns a
     * new mutable list.
     */
    fun getItemIdsInSalesHeader(): ArrayList<String> =
        ArrayList(lines?.mapNotNull { it.item?.id }?.distinct() ?: emptyList())

    /**
     * The order as sent to the server: the header, and with [withLines] its lines too (the
     * pre-validation is asked with the header alone).
     */
    fun getJson(withLines: Boolean): JsonObject {
        val json = JsonObject()
        // Each null value is written as JSON null rather than left out.
        json.addProperty("id", id)
        json.addProperty("customerId", customerId)
        json.addProperty("salesPersonId", salesPersonId)
        json.addProperty("status", status)
        // Formatted in the device's time zone with no zone marker, so the server reads it as local
        // time.
        json.addProperty("date", date?.let { dateFormat().format(it) })
        json.addProperty("comment", comment)
        json.addProperty("dailyPriority", dailyPriority)
        json.addProperty("direcShipment", direcShipment)
        json.addProperty("type", type)
        json.addProperty("quoteType", quoteType)
        json.addProperty("showroomOrder", showroomOrder)
        json.addProperty("shipToAddressCode", shipToAddressCode)
        json.addProperty("requestedShipmentDate", requestedShipmentDate?.let { dateFormat().format(it) })
        json.addProperty("multiUserId", multiUserId)
        // The totals are copied as stored, so a caller that wants fresh ones runs calculateAmounts
        // first.
        json.addProperty("discount", discount)
        json.addProperty("amount", amount)
        json.addProperty("vatAmount", vatAmount)
        json.addProperty("grossAmount", grossAmount)
        json.addProperty("directSalesAmount", directSalesAmount)
        if (withLines) {
            val array = JsonArray()
            // Sorted by line number, so the server gets the lines in that order whatever the list
            // order is.
            lines?.sortedBy { it.lineNo }?.forEach { line ->
                val lineJson = JsonObject()
                lineJson.addProperty("id", line.id)
                lineJson.addProperty("lineNo", line.lineNo)
                lineJson.addProperty("parentLineNo", line.parentLineNo)
                // Taken from the linked item and unit, not from the ignored itemId and
                // unitOfMeasureCode fields.
                lineJson.addProperty("itemId", line.item?.id)
                lineJson.addProperty("unitOfMeasureCode", line.unitOfMeasure?.code)
                lineJson.addProperty("quantity", line.quantity)
                // Sent as is, so -1.0 still tells the server that the line uses the list price.
                lineJson.addProperty("unitPrice", line.unitPrice)
                lineJson.addProperty("actualPrice", line.actualPrice)
                lineJson.addProperty("actualPriceWhenAddedBasket", line.actualPriceWhenAddedBasket)
                lineJson.addProperty("note", line.note)
                lineJson.addProperty("preOrderCampaignNo", line.preOrderCampaignNo)
                lineJson.addProperty("preOrderCampaignLineNo", line.preOrderCampaignLineNo)
                array.add(lineJson)
            }
            // Without withLines the "lines" key is absent altogether, not an empty array.
            json.add("lines", array)
        }
        return json
    }

    /**
     * The basket kept on the server as a parked order, with its lines.
     */
    fun getJsonForPark(): JsonObject {
        // Builds the full order with its lines, then replaces only the status in the JSON.
        val json = getJson(true)
        // The header's own status field stays unchanged; only the sent copy reads Parked.
        json.addProperty("status", Status.Parked.value)
        return json
    }

    /**
     * A printable page of the order's lines (number, name, unit, quantity and, with
     * [isPriceEnabled], unit price and amount, then the totals). Null for an order without lines.
     */
    fun generateHtmlForPreOrderDocument(activity: Activity, isPriceEnabled: Boolean): String? {
        // Sorting returns a new list, so the Realm list's order is left as it is.
        val sortedLines = lines?.sortedBy { it.lineNo }
        // Both a null list and an empty one give null, so there is no page without rows.
        if (sortedLines.isNullOrEmpty()) return null
        // Every server or user value passes through htmlEncode, and null becomes an empty cell.
        fun text(value: String?) = TextUtils.htmlEncode(value ?: "")
        fun cell(value: String?) = "<td>${text(value)}</td>"
        // When no stored customer matches, the heading falls back to the raw customer id.
        val customer = Realm.getDefaultInstance().use { Customer.getCustomer(it, customerId)?.name }
        val html = StringBuilder("<html><head><meta charset=\"UTF-8\"><title>")
            .append(text(activity.getString(R.string.app_name))).append("</title></head><body>")
            .append("<h2>").append(text(customer ?: customerId)).append("</h2>")
            .append("<p>").append(text(date?.let { Utils.orderDateFormat.format(it) })).append("</p>")
            .append("<table><tr>")
        // The titles are translation keys, translated when they are written out.
        val titles = mutableListOf("ItemNo", "ItemName", "UnitOfMeasure", "Quantity")
        // The price columns are added here only under the same flag that adds the price cells of
        // each row, so the header row and the data rows keep the same width.
        if (isPriceEnabled) titles += listOf("UnitPrice", "Amount")
        titles.forEach { html.append("<th>").append(text(TranslationManager.translate(it))).append("</th>") }
        html.append("</tr>")
        for (line in sortedLines) {
            // The unit cell shows the unit's presentation name, or its code when there is none.
            html.append("<tr>").append(cell(line.item?.id)).append(cell(line.item?.itemName))
                .append(cell(line.unitOfMeasure?.presentationName ?: line.unitOfMeasure?.code))
                .append(cell(Utils.getDoubleToShow(line.quantity)))
            if (isPriceEnabled) {
                // The amount is quantity times actualPrice rounded to cents, the same figure the
                // totals were summed from.
                html.append(cell(Utils.getMoney(line.actualPrice))).append(cell(Utils.getMoney(line.netAmount().toDouble())))
            }
            html.append("</tr>")
        }
        html.append("</table>")
        if (isPriceEnabled) {
            // Stored totals, so they match the rows only if calculateAmounts ran after the last
            // change.
            listOf("Amount" to amount, "VAT" to vatAmount, "Total" to grossAmount).forEach { (title, value) ->
                html.append("<p>").append(text(TranslationManager.translate(title))).append(": ")
                    .append(text(Utils.getMoney(value))).append("</p>")
            }
        }
        return html.append("</body></html>").toString()
    }

    /**
     * A new formatter on each call, since SimpleDateFormat isn't safe to share across threads.
     */
    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
}
