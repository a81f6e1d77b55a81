/*
 * Gives each dialog fragment a Realm reference and a DialogManager as soon as it is attached to a
 * context. A receiver is registered on each resume and removed on each pause, so basket updates
 * reach [onReceivedBasketUpdated] only while the dialog is on screen and resumed. Subclasses can
 * use realm from onAttach on.
 */
package com.aldatix.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.aldatix.EdafApplication
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketManager
import io.realm.Realm

/**
 * Base of the app's dialog fragments: the app's Realm, a DialogManager on the host activity, and
 * the basket-change broadcast handed to [onReceivedBasketUpdated] while the dialog is resumed.
 */
abstract class BaseDialogFragment : DialogFragment() {
    /**
     * Set in onAttach; reading it earlier throws because it is not yet initialised.
     */
    lateinit var realm: Realm
    var uiDialogManager: DialogManager? = null
    private var basketBroadcastReceiver: BroadcastReceiver? = null

    abstract fun onReceivedBasketUpdated()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if the application has not run onCreate, because realm is null until then. Each
        // attach takes a new reference to the default Realm.
        realm = EdafApplication.realm!!
        uiDialogManager = DialogManager(context)
    }

    override fun onResume() {
        super.onResume()
        // A new receiver on every resume, so at most one is registered at a time.
        basketBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = onReceivedBasketUpdated()
        }
        // Not exported, so only broadcasts from within the app arrive.
        ContextCompat.registerReceiver(
            requireContext(), basketBroadcastReceiver, IntentFilter(BasketManager.updateBasketIntent.action),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onPause() {
        super.onPause()
        // Clearing the field makes an unmatched second pause skip the unregister call.
        basketBroadcastReceiver?.let { requireContext().unregisterReceiver(it) }
        basketBroadcastReceiver = null
    }
}
