/*
 * Checks Item.getActualPrice for an item that is sold by the piece and by the box of six, priced
 * from PriceListLine rows in the default Realm.
 */
package com.aldatix.models

import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ItemTest {
    @Test
    fun actualPriceByUnit() {
        Realm.init(RuntimeEnvironment.getApplication())
        val realm = Realm.getDefaultInstance()
        lateinit var item: Item
        realm.executeTransaction { r ->
            item = r.copyToRealmOrUpdate(Item().apply {
                id = "A"
                itemUnitOfMeasures!!.add(UnitOfMeasure().apply { id = "A-PCS"; code = "PCS"; quantityPer = 1.0 })
                itemUnitOfMeasures!!.add(UnitOfMeasure().apply { id = "A-BOX"; code = "BOX"; quantityPer = 6.0 })
            })
            // This row names no unit, and the box price of 12.0 below follows from it as 6 pieces
            // × 2.0.
            r.copyToRealmOrUpdate(PriceListLine().apply { systemId = "1"; itemId = "A"; unitPrice = 2.0 })
            // From 10 boxes up a box costs 11.00.
            r.copyToRealmOrUpdate(PriceListLine().apply { systemId = "2"; itemId = "A"; unitOfMeasureCode = "BOX"; minimumQuantity = 10.0; unitPrice = 11.0 })
        }
        val units = item.itemUnitOfMeasures!!
        // One piece uses the 2.0 row, and one box, which is below the minimum of 10, costs 6 × 2.0
        // = 12.0.
        assertEquals(2.0, item.getActualPrice(units[0]!!, 1.0), 0.0)
        assertEquals(12.0, item.getActualPrice(units[1]!!, 1.0), 0.0)
        assertEquals(11.0, item.getActualPrice(units[1]!!, 10.0), 0.0)
        val pallet = UnitOfMeasure().apply { id = "A-PAL"; code = "PAL"; quantityPer = 48.0 }
        // A unit that is not among the item's units returns -99.0.
        assertEquals(-99.0, item.getActualPrice(pallet, 1.0), 0.0)
    }
}
