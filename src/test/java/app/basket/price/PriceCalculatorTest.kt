/*
 * Checks list prices for customer C20000 against the test server's catalogue that Backend loads,
 * then the shown unit price text; Realm and the server are closed in finally, even when an
 * assertion fails.
 */
package app.basket.price

import app.ui.helpers.formatUnitPrice
import com.aldatix.Backend
import com.aldatix.models.Item
import com.aldatix.models.LastPrice
import com.aldatix.models.PriceListLine
import com.aldatix.shared.priceCalculation.PLLQueryHelper
import com.aldatix.shared.utils.Utils
import io.realm.Realm
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PriceCalculatorTest {

    @Test
    fun pricesForTheCustomerAndShowsTheUnitPrice() {
        val backend = Backend("C20000")
        val realm = Realm.getDefaultInstance()
        try {
            fun item(id: String) = realm.where(Item::class.java).equalTo("id", id).findFirst()!!
            // Prices one unit of measure of an item, found by its code, for a quantity; first
            // throws if the item has no such unit.
            fun price(id: String, code: String, quantity: Double) =
                PriceCalculator.getInstance().getListPrice(item(id), item(id).itemUnitOfMeasures!!.first { it.code == code }, quantity, null)
            assertEquals(12.9, price("1005", "TRAY", 1.0).price, 1e-9)
            // Two trays cost 11.9 each against 12.9 for one, so the price depends on the quantity.
            assertEquals(11.9, price("1005", "TRAY", 2.0).price, 1e-9)
            val offer = price("1003", "PCS", 1.0)
            assertEquals(Triple(true, 1.89, 15.0), Triple(offer.promotion, offer.oldPrice, offer.discountPercentage))
            // The promotion price is the old price less the discount: 1.89 × 0.85 = 1.6065.
            assertEquals(1.6065, offer.price, 1e-9)
            assertEquals(listOf("1003"), PLLQueryHelper.getPromotionItemIds("C20000", "HORECA", "STD"))
            assertEquals(23.9, price("1006", "BOX", 1.0).price, 1e-9)
            assertEquals(20.28, price("1004", "CASE", 1.0).price, 1e-9)
            // With item 1004's list lines deleted and a last price only for PCS, PCS takes that
            // price, while CASE is expected to give -99.0.
            realm.executeTransaction {
                it.where(PriceListLine::class.java).equalTo("itemId", "1004").findAll().deleteAllFromRealm()
                it.createOrUpdateAllFromJson(LastPrice::class.java, JSONArray("""[{"id":"L9","customerId":"C20000","itemId":"1004","unitOfMeasureCode":"PCS","price":1.5,"date":"2026-12-01T00:00:00"}]"""))
            }
            assertEquals(1.5, price("1004", "PCS", 1.0).price, 1e-9)
            assertEquals(-99.0, price("1004", "CASE", 1.0).price, 1e-9)
            val box = item("1006").itemUnitOfMeasures!!.first { it.code == "BOX" }
            assertEquals("24.00€", formatUnitPrice(24.0, box))
            // Changes a shared app setting after all the price checks, so only the last format
            // assertion sees it.
            Utils.appSetting!!.pricePresentation = 0
            assertEquals("1.20€", formatUnitPrice(24.0, box))
        } finally {
            realm.close()
            backend.stop()
        }
    }
}
