/*
 * Builds a three-level tree, Root > Sub > Leaf, in the default Realm, puts three items under Sub
 * (one of them hidden) and one under Leaf, and then checks counts, item collection and path text.
 * Items point to their category through subCategoryId. The counts read the purchase filter from
 * Utils' user and app setting, which tearDown clears so the filter cannot leak into the next test.
 */
package com.aldatix.models

import com.aldatix.shared.utils.Utils
import io.realm.Realm
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CategoryTest {
    private lateinit var realm: Realm
    private lateinit var root: Category
    private lateinit var sub: Category
    private lateinit var leaf: Category

    @Before
    fun setUp() {
        Realm.init(RuntimeEnvironment.getApplication())
        realm = Realm.getDefaultInstance()
        // The managed copies are kept in fields, so the tests call their methods on Realm objects.
        realm.executeTransaction { r ->
            leaf = r.copyToRealmOrUpdate(category("c1_1_1", "Leaf"))
            sub = r.copyToRealmOrUpdate(category("c1_1", "Sub", leaf))
            root = r.copyToRealmOrUpdate(category("c1", "Root", sub))
            item(r, "i1", "c1_1", hidden = false, recent = true)
            item(r, "i2", "c1_1", hidden = true, recent = true)
            item(r, "i3", "c1_1", hidden = false, recent = false)
            item(r, "i4", "c1_1_1", hidden = false, recent = false)
        }
    }

    @After
    fun tearDown() {
        Utils.setUser(null)
        Utils.setAppSetting(null)
    }

    private fun category(id: String, name: String, vararg children: Category) = Category().apply {
        this.id = id
        this.name = name
        subCategories = RealmList<Category>().apply { addAll(children) }
    }

    private fun item(r: Realm, id: String, categoryId: String, hidden: Boolean, recent: Boolean) =
        r.copyToRealmOrUpdate(Item().apply { this.id = id; subCategoryId = categoryId; isHidden = hidden; recentlyPurchased = recent })

    @Test
    fun countsSkipHiddenItems() {
        // Sub holds i1, i2 and i3, but the hidden i2 is not counted, which gives 2; Root has one
        // direct child.
        assertEquals(2L, sub.getItemsCount(realm))
        assertEquals(1, root.getSubCategorySize(realm))
        // getAllItems gathers items from the whole subtree, so Leaf's i4 is included and the
        // hidden i2 is left out.
        assertEquals(listOf("i1", "i3", "i4"), root.getAllItems(realm).mapNotNull { it.id }.sorted())
    }

    @Test
    fun recentlyPurchasedFilterNarrowsCounts() {
        // With the user's filter on and a 30-day window, only items flagged recentlyPurchased
        // remain: i1 in Sub and none in Leaf.
        Utils.setUser(User().apply { recentlyPurchasedFilterIsActive = true; recentlyPurchasedFilterType = 3 })
        Utils.setAppSetting(AppSetting().apply { daysSinceLastPurchaseFilter = 30 })
        assertEquals(1L, sub.getItemsCount(realm))
        assertEquals(0L, leaf.getItemsCount(realm))
        assertEquals(listOf("i1"), root.getAllItems(realm).map { it.id })
    }

    @Test
    fun parentPath() {
        // Names are joined from the root with " > "; when the name passed is null the last part is
        // the category's id, and a root on its own yields just its id.
        assertEquals("Root > Sub > Leaf", leaf.getParentPath(leaf, leaf.name))
        assertEquals("Root > Sub > c1_1_1", leaf.getParentPath(leaf, null))
        assertEquals("c1", root.getParentPath(root, null))
    }
}
