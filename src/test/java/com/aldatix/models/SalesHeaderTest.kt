/*
 * Builds one header, H1, in the default Realm with a beer line, a box line and a deposit line
 * under the box line, and gives each item its own VAT rate and one PriceListLine. It then checks
 * calculateAmounts, the JSON bodies and Gson's field naming. The deposit line L3 points to the box
 * line through parentLineNo 20000.
 */
package com.aldatix.models

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import io.realm.Realm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SalesHeaderTest {
    private lateinit var realm: Realm
    private lateinit var header: SalesHeader

    @Before
    fun setUp() {
        Realm.init(RuntimeEnvironment.getApplication())
        realm = Realm.getDefaultInstance()
        realm.executeTransaction { r ->
            val beer = item(r, "A", 20.0, "PCS" to 1.0)
            val box = item(r, "B", 10.0, "BOX" to 6.0, "PCS" to 1.0)
            val deposit = item(r, "D", 0.0, "PCS" to 1.0)
            // B's price row has no unit, so a box of six costs 6 × 2.0 less a 10 % line discount;
            // D's row applies to PCS only.
            price(r, "A", null, 10.0, 0.0)
            price(r, "B", null, 2.0, 10.0)
            price(r, "D", "PCS", 0.5, 0.0)
            header = r.copyToRealmOrUpdate(SalesHeader().apply {
                id = "H1"
                // L1 was added at 9.0 while the price list now gives 10.0, which makes it the one
                // line whose price changed.
                lines!!.add(line("L1", beer, 10000, 0, 3.0).apply { actualPriceWhenAddedBasket = 9.0 })
                lines!!.add(line("L2", box, 20000, 0, 2.0))
                lines!!.add(line("L3", deposit, 20001, 20000, 12.0))
            })
        }
    }

    private fun item(r: Realm, id: String, vat: Double, vararg units: Pair<String, Double>) =
        r.copyToRealmOrUpdate(Item().apply {
            this.id = id
            vatPercentage = vat
            units.forEach { (code, per) -> itemUnitOfMeasures!!.add(UnitOfMeasure().apply { this.id = "$id-$code"; this.code = code; quantityPer = per }) }
        })

    private fun price(r: Realm, itemId: String, unit: String?, price: Double, discount: Double) =
        r.copyToRealmOrUpdate(PriceListLine().apply {
            systemId = "P$itemId"; this.itemId = itemId; unitOfMeasureCode = unit; unitPrice = price; lineDiscount = discount
        })

    private fun line(id: String, item: Item, lineNo: Int, parentLineNo: Int, quantity: Double) =
        SalesLine.initWithItem(item, item.itemUnitOfMeasures!![0], lineNo, quantity).also {
            it.id = id
            it.parentLineNo = parentLineNo
        }

    @Test
    fun totalsOfLinesWithDepositsAndDiscount() {
        realm.executeTransaction { header.calculateAmounts() }
        // 3 x 10.00 at 20 % VAT, 2 boxes of 6 x 2.00 less 10 % at 10 % VAT, 12 deposits x 0.50.
        assertEquals(57.60, header.amount, 0.001)
        assertEquals(8.16, header.vatAmount, 0.001)
        assertEquals(65.76, header.grossAmount, 0.001)
        // The quantity counts only the two parent lines, 3 + 2, and leaves out the 12 deposits.
        assertEquals(5, header.totalQuantity)
        assertEquals(listOf("L1"), header.getActualPriceChangedLines().map { it.id })
        assertEquals(1, header.actualPriceChangedLineCount)

        // Only the changed line and its deposits are priced again: L1 keeps its stale price.
        realm.executeTransaction {
            header.lines!![0]!!.actualPrice = 0.0
            header.lines!![2]!!.actualPrice = 0.0
            // Passing L2 reprices it together with its deposit L3: 21.60 + 6.00 = 27.60, with L1
            // still at 0.
            header.calculateAmounts(header.lines!![1], 2.0, null)
        }
        assertEquals(27.60, header.amount, 0.001)
    }

    @Test
    fun orderBody() {
        realm.executeTransaction { header.calculateAmounts() }
        val order = header.getJson(true)
        assertEquals("H1", order.get("id").asString)
        assertEquals(65.76, order.get("grossAmount").asDouble, 0.001)
        val deposit = order.getAsJsonArray("lines")[2].asJsonObject
        assertEquals("D", deposit.get("itemId").asString)
        assertEquals("PCS", deposit.get("unitOfMeasureCode").asString)
        assertEquals(20000, deposit.get("parentLineNo").asInt)
        assertEquals(12.0, deposit.get("quantity").asDouble, 0.0)
        // When no lines are requested, the lines key is absent, and the park body sets the status
        // to Parked.
        assertFalse(header.getJson(false).has("lines"))
        assertEquals(SalesHeader.Status.Parked.value, header.getJsonForPark().get("status").asInt)
    }

    @Test
    fun parkedHeaderReadInSnakeCaseIsWrittenWithTheRealmNames() {
        val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        // Snake-case keys such as customer_id are read into the model, and writing it back with
        // the same Gson produces the camelCase keys checked below.
        val parked = gson.fromJson("""{"id":"P1","customer_id":"C1","sales_person_id":"U1","status":1}""", SalesHeader::class.java)
        val json = JSONObject(gson.toJson(parked))
        assertEquals("C1", json.getString("customerId"))
        assertEquals("U1", json.getString("salesPersonId"))
    }
}
