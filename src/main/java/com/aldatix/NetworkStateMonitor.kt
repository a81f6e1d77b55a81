/*
 * Reports changes of the default network to the rest of the app for as long as it is started.
 * start registers a single callback with ConnectivityManager and stop unregisters that same
 * callback. Calls must alternate, because ConnectivityManager rejects a callback that is already
 * registered and one that is not registered.
 */
package com.aldatix

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network

/**
 * While started, broadcasts "NetworkAvailableChanged" (extra "status": online or not) inside the app
 * each time the default network comes or goes.
 */
class NetworkStateMonitor(private val context: Context) {

    /**
     * A single instance, because unregistering needs the same object that was registered.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = send(true)
        override fun onLost(network: Network) = send(false)
    }

    private fun send(online: Boolean) {
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(
            Intent("NetworkAvailableChanged").setPackage(context.packageName).putExtra("status", online)
        )
    }

    fun start() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only default-network changes are reported; other networks coming or going send nothing.
        manager.registerDefaultNetworkCallback(callback)
    }

    fun stop() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.unregisterNetworkCallback(callback)
    }
}
