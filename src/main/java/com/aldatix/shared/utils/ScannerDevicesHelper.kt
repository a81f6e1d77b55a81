/*
 * An abstract base, built only by subclasses, that is both a ContextWrapper with no base context
 * and a scanner device listener; its inner receiver reacts only to a null intent, by throwing.
 */
package com.aldatix.shared.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import scanner.ScannerDeviceListener

abstract class ScannerDevicesHelper protected constructor() : ContextWrapper(null), ScannerDeviceListener {

    inner class HoneywellBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                throw NullPointerException()
            }
        }
    }
}
