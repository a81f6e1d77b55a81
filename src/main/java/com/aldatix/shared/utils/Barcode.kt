/*
 * Resolves a scanned barcode to an item and acts on it. The main showItemFromBarcode parses the
 * code and looks up cross references in the app's Realm, first by GTIN and then by EAN. How many
 * references match decides the action: one item opens ModalActivity, or is added to the basket
 * when the current user has automatic adding on, while several open a pick list whose choice opens
 * ModalActivity the same way. Every outcome is returned as a BarcodeResult, and the two-argument
 * overload shows any non-empty message instead. DialogCallback can resume scanning after the pick
 * list is cancelled, and AddToBasketCallback captures the basket's answer.
 */
package com.aldatix.shared.utils

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import androidx.navigation.NavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.item.adapter.ItemListAdapter
import com.aldatix.libraries.core.barcode.parser.BarcodeParser
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.managers.MessageManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.BarcodeResult
import com.aldatix.models.CrossReference
import com.aldatix.models.Item
import com.aldatix.shared.ModalActivity
import com.aldatix.shared.activities.BarcodeScannerActivity
import io.realm.RealmResults

object Barcode {
    /**
     * Shows a dialog to pick one of several items found for a barcode.
     */
    private fun showMultipleItemListFromBarcode(
        context: Context,
        dialogManager: DialogManager,
        data: ArrayList<Item>,
        count: String,
        navController: NavController?,
        fromCamera: Boolean
    ) {
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val view = LayoutInflater.from(context).inflate(R.layout.item_list_layout, null)
        val rv = view.findViewById<RecyclerView>(R.id.recyclerView)

        // Picking an item hides the dialog before starting ModalActivity with the same extras as a
        // single match: modalType 0, the item's id, fromCamera and the count text, which is empty
        // when the barcode carried no count.
        val listener = { item: Item ->
            dialogManager.hide()
            val intent = Intent(context, ModalActivity::class.java)
            intent.putExtra("fromCamera", fromCamera)
            intent.putExtra("itemId", item.id)
            intent.putExtra("modalType", 0)
            intent.putExtra("count",count)
            context.startActivity(intent)
        }

        rv.adapter = ItemListAdapter(data, listener)
        rv.layoutManager = layoutManager
        rv.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        val selectItem = TranslationManager.translate("SelectItem")

        dialogManager.showCancelableViewDialog(
            selectItem,
            "",
            view,
            true,
            false,
            true,
            true,
            DialogCallback(),
            false,
        )
    }

    /**
     * Shows the item found for the barcode, with fromCamera set to false.
     */
    fun showItemFromBarcode(
        context: Context?,
        barCode: String?,
        navController: NavController?,
        dialogManager: DialogManager?,
    ) {

        // This overload returns nothing, so the result's message is shown here.
        showItemFromBarcode(
            context,
            barCode,
            fromCamera = false,
            navController = navController,
            dialogManager = dialogManager
        ).message?.takeIf { it.isNotEmpty() }?.let { MessageManager.showMessage(it) }
    }

    /**
     * Looks up the cross references of the barcode and shows, adds or reports the item found.
     */
    fun showItemFromBarcode(
        context: Context?,
        barCode: String?,
        fromCamera: Boolean,
        navController: NavController?,
        dialogManager: DialogManager?,
    ): BarcodeResult {
        // No activity can be started without a context, so this returns an error with an empty
        // message, which the two-argument overload then leaves unshown.
        if (context == null) {
            return BarcodeResult(isError = true, message = "", isItemFound = false)
        }

        // Any dialog already open is hidden first, before this call may open the pick list.
        dialogManager?.hide()

        val realm = EdafApplication.realm
        // Both the barcode and the parser's result must be non-null; if either is null, this line
        // throws NullPointerException.
        val result = BarcodeParser.getResultOf(barCode!!)!!
        val gtin = result.getGtin()

        var crossReferences: RealmResults<CrossReference>? = null
        // The GTIN lookup runs only when the parser found a GTIN and the Realm is open; otherwise
        // crossReferences stays null.
        gtin?.let {
            realm?.let { openRealm -> crossReferences = CrossReference.getReferencesFromBarcode(openRealm, barCode = it) }
        }

        // Falls back to the EAN when nothing was found for the GTIN.
        if (crossReferences.isNullOrEmpty() && result.getEan() != null) {
            // An empty or missing GTIN result is replaced by the EAN lookup, which is null again
            // if no Realm is open.
            crossReferences = realm?.let { openRealm ->
                CrossReference.getReferencesFromBarcode(openRealm, barCode = result.getEan()!!)
            }
        }

        // Holds the parsed count as text, or "" when the barcode had none; a count of 3 gives "3",
        // which is later read as quantity 3.0, while "" leads to quantity 1.0 and is passed on as
        // an empty extra.
        val count = StringBuilder().apply {
            result.getCount()?.let { append(it) }
        }.toString()

        // A null result, from having neither a GTIN nor an EAN or from no open Realm, skips this
        // block and ends in the not-found result at the bottom.
        crossReferences?.let { crossReferencesResults ->
            if (crossReferencesResults.isEmpty()) {
                return BarcodeResult(isError = true, message = TranslationManager.translate("CouldNotFindItemWithBarcode"), isItemFound = false)
            } else if (crossReferencesResults.size == 1) {
                // A single reference without an item skips this block and returns ItemNotActive
                // below.
                crossReferencesResults[0]?.item?.let {
                    if (crossReferencesResults[0]?.item != null && crossReferencesResults[0]?.item!!.isHidden) {
                        return BarcodeResult(isError = true, message = TranslationManager.translate("ItemNotActive"), isItemFound = false)
                    } else if (Utils.currentUser?.autoAddItemToBasket == true) {
                        // Automatically add item to basket
                        // The callback keeps its message. The message returned is whatever
                        // it holds once increaseItem returns, or "" if nothing was written.
                        val addToBasketCallback = AddToBasketCallback(crossReferencesResults[0]?.item?.itemName)

                        // The item's sales unit of measure must be non-null; the basket gets the
                        // parsed count, or 1.0 when there is none.
                        BasketManager.increaseItem(
                            item = crossReferencesResults[0]?.item!!,
                            quantity = if (count.isNotEmpty()) count.toDouble() else 1.0,
                            unitOfMeasure = crossReferencesResults[0]?.item?.objSalesunitOfMeasure!!,
                            completion = addToBasketCallback,
                        )

                        return BarcodeResult(isError = true, message = addToBasketCallback.resultMessage, isItemFound = crossReferencesResults[0]?.item != null)
                    } else {
                        val intent = Intent(context, ModalActivity::class.java)
                        intent.putExtra("fromCamera", fromCamera)
                        intent.putExtra("itemId", crossReferencesResults[0]?.itemId)
                        intent.putExtra("modalType", 0)
                        intent.putExtra("count", count)

                        // ModalActivity opens only when the reference has both an item id and a
                        // unit of measure code; either way no error is reported.
                        if (crossReferencesResults[0]?.itemId != null && crossReferencesResults[0]?.unitOfMeasureCode != null) {
                            context.startActivity(intent)
                            return BarcodeResult(isError = false, message = "", isItemFound = crossReferencesResults[0]?.itemId != null)
                        } else {
                            return BarcodeResult(isError = false, message = "", isItemFound = crossReferencesResults[0]?.itemId != null)
                        }
                    }
                }

                return BarcodeResult(isError = true, message = TranslationManager.translate("ItemNotActive"), isItemFound = false)
            } else {
                if (crossReferencesResults.isNotEmpty()) {
                    // Searches for the first reference whose item exists and is not hidden. When
                    // one is found, the list is built from the item of every reference that has
                    // one, shown, and the method returns; when none qualifies, the loop ends and
                    // ItemNotActive is returned.
                    for (reference in crossReferencesResults) {
                        reference.item?.let {
                            if (reference.item?.isHidden != true) {
                                val arrayList = ArrayList<Item>()
                                for (reference in crossReferencesResults) {
                                    reference.item?.let {
                                        arrayList.add(it)
                                    }
                                }

                                // The pick list needs a dialog manager, so a null one throws here.
                                showMultipleItemListFromBarcode(context, dialogManager!!, arrayList, count, navController, fromCamera)
                                return BarcodeResult(isError = false, message = "", isItemFound = crossReferencesResults[0]?.item != null)
                            }
                        }
                    }
                }

                return BarcodeResult(isError = true, message = TranslationManager.translate("ItemNotActive"), isItemFound = false)
            }
        }

        return BarcodeResult(isError = true, message = TranslationManager.translate("CouldNotFindItemWithBarcode"), isItemFound = false)
    }

    class DialogCallback : DialogManager.DialogHandlers {
        override fun onOk() {
            super.onOk()
        }

        override fun onCancel() {
            super.onCancel()

            // After a cancel, scanning restarts in the open BarcodeScannerActivity through
            // readBarcode(null), unless the user has autoCloseScannerAfterItemFoundStatus on; with
            // no current user or no open scanner, nothing happens.
            val user = Utils.currentUser
            if (user != null && !user.autoCloseScannerAfterItemFoundStatus) {
                BarcodeScannerActivity.current?.let {
                    it.readBarcode(null)
                }
            }
        }
    }

    /**
     * Builds the message as "<itemName> <translation>". A null itemName gives "null ..." because
     * Kotlin concatenation turns null into text. The message argument is ignored, and a failure gives
     * its reason as the message.
     */
    class AddToBasketCallback(
        private val itemName: String?
    ) : BasketCallback {
        /**
         * Stays "" until onSuccess or onFailure writes it, and the last call to write it wins.
         */
        var resultMessage = ""

        override fun onSuccess(message: String?) {
            resultMessage = itemName + " " + TranslationManager.translate("AddedToBasketMessage")
        }

        override fun onFailure(failure: BasketManager.BasketResult) {
            resultMessage = failure.message
        }
    }
}
