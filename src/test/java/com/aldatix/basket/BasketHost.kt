package com.aldatix.basket

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.children
import com.aldatix.Backend.Companion.idleUntil
import com.aldatix.AppHost
import com.aldatix.Backend
import com.aldatix.R
import com.aldatix.main.activity.MainActivity
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.models.Item
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/**
 * The basket tests' fixture: the server stand-in with rep anna and customer C10000 loaded (Backend), internet on, and
 * the basket filled through BasketManager.increaseItem, the call the item cards' add buttons make.
 */
class BasketHost {
    val backend = Backend()
    val realm: Realm = Realm.getDefaultInstance()

    init { AppHost.online(true) }

    fun stop() {
        realm.close()
        backend.stop()
    }

    fun item(id: String): Item = realm.where(Item::class.java).equalTo("id", id).findFirst()!!

    /** Adds [quantity] of item [id] in unit [code] as an item card does; fails on a refusal. */
    fun add(id: String, quantity: Double, code: String = "CASE") {
        var refused: String? = null
        BasketManager.increaseItem(item(id), quantity, item(id).itemUnitOfMeasures!!.first { it.code == code }, completion = object : BasketCallback {
            override fun onSuccess(message: String?) {}
            override fun onFailure(failure: BasketManager.BasketResult) { refused = failure.message }
        })
        assertNull(refused)
    }

    /** The main screen on its basket tab, with the basket's price check answered. */
    fun openBasket(): Pair<MainActivity, BasketFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { !progressShown() }
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.basketmenu
        var fragment: BasketFragment? = null
        idleUntil {
            fragment = activity.supportFragmentManager.findFragmentById(R.id.mainNavHostFragment)
                ?.childFragmentManager?.primaryNavigationFragment as? BasketFragment
            fragment?.view != null && !progressShown()
        }
        return activity to fragment!!
    }

    companion object {
        fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

        fun progressShown() = latestDialog()?.findViewById<View>(R.id.progress_message) != null

        fun dialogView(): View = latestDialog()!!.window!!.decorView

        fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

        /** Taps the row named [name] of the shown selection dialog. */
        fun chooseRow(name: String) {
            val rows = dialogView().findViewById<ViewGroup>(R.id.selectionRows)
            (0 until rows.childCount).map { rows.getChildAt(it) }.first { text(it, R.id.rowName) == name }.performClick()
        }

        /** The names of the rows the shown selection dialog marks as chosen. */
        fun markedRows(): List<String> = dialogView().findViewById<ViewGroup>(R.id.selectionRows).children
            .filter { it.findViewById<RadioButton>(R.id.rowRadio).isChecked }.map { text(it, R.id.rowName) }.toList()

        /** Taps OK (or Yes) of the shown message dialog. */
        fun confirm() = dialogView().findViewById<View>(R.id.positiveButton).performClick()
    }
}
