package com.aldatix

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.aldatix.managers.ConnectionManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.StubServer

/** The server stand-in the app talks to, as the login tests and the run command start it. */
object AppHost {
    /** Starts the server stand-in on a free port, points ConnectionManager at it and gives the device internet. */
    fun startServer(): StubServer = StubServer.start(0).also {
        EdafApplication.settings.saveString(ConnectionManager.BASE_URL_KEY, it.baseUrl)
        online(true)
    }

    /** Gives the device internet, or takes it away. */
    fun online(on: Boolean) {
        val connectivity = EdafApplication.context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }
}
