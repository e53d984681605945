package org.dalratra.call

import android.net.ConnectivityManager
import android.net.Network

/**
 * Avisa a CallEngine de la pérdida de red, con 1 s de espera.
 */
class WatchNetworkCallback : ConnectivityManager.NetworkCallback() {
    override fun onLost(network: Network) {
        // Not cancelled if the network comes back within the second.
        CallEngine.main.postDelayed({ CallEngine.onNetworkLost() }, 1000L)
    }
}
