/*
 * Publishes whether a validated internet connection exists over cellular, Wi-Fi or Ethernet. When
 * it becomes active, it first posts a snapshot of the active network. It then registers a callback
 * that tracks connected networks in a set keyed by their string form. The value turns true
 * whenever a network gains internet and validated capabilities, and turns false only when the set
 * empties. On becoming inactive it unregisters that callback and clears the set, so each
 * activation starts from a fresh snapshot.
 */
package se.norsazo.duo.web

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkRequest
import androidx.lifecycle.LiveData
import timber.log.Timber

/**
 * Observable LiveData listening for change in network connection.
 */

class ConnectionLiveData(val context: Context) : LiveData<Boolean>() {

    /**
     * Holds whichever callback was built last; onInactive unregisters it, so onActive must have
     * assigned it first.
     */
    private lateinit var connectivityManagerCallback: ConnectivityManager.NetworkCallback
    /**
     * Keyed by Network.toString(), so repeated capability events for one network count it once.
     */
    private val connectedNetworks: MutableSet<String> = HashSet<String>()
    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    private val networkRequest by lazy {
        NetworkRequest.Builder()
            .addTransportType(TRANSPORT_CELLULAR)
            .addTransportType(TRANSPORT_WIFI)
            .addTransportType(TRANSPORT_ETHERNET)
            .build()
    }

    override fun onActive() {
        super.onActive()
        updateConnection()

        // Callbacks arriving after the snapshot refine the initial value; only the
        // capability-based callback is registered here.
        connectivityManager.registerNetworkCallback(
            networkRequest,
            getConnectivityMarshmallowManagerCallback()
        )
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(connectivityManagerCallback)
        // Callbacks are not delivered while unregistered, so entries left here could keep the
        // value true after the next activation.
        connectedNetworks.clear()
    }

    private fun getConnectivityLollipopManagerCallback(): ConnectivityManager.NetworkCallback {
        connectivityManagerCallback = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                Timber.tag(LOG_TAG).d("onAvailable :: network = %s", network)
                connectedNetworks.add(network.toString())
                postValue(true)
            }

            override fun onLost(network: Network) {
                Timber.tag(LOG_TAG).d("onLost :: network = %s", network)
                connectedNetworks.remove(network.toString())
                if (connectedNetworks.isEmpty())
                    postValue(false)
            }
        }
        return connectivityManagerCallback
    }

    private fun getConnectivityMarshmallowManagerCallback(): ConnectivityManager.NetworkCallback {
        connectivityManagerCallback = object : NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                Timber.tag(LOG_TAG)
                    .d("onCapabilitiesChanged :: network = %s : capabilities = %s",
                        network,
                        networkCapabilities)

                // A network counts only when it is both internet-capable and validated. A later
                // change that fails this check does not remove it; only onLost does.
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ) {
                    Timber.tag(LOG_TAG).d("onCapabilitiesChanged :: is connected")
                    connectedNetworks.add(network.toString())
                    postValue(true)
                }
                Timber.tag(LOG_TAG).d("onCapabilitiesChanged :: currently connected = %s",
                    connectedNetworks)
            }

            override fun onLost(network: Network) {
                Timber.tag(LOG_TAG).d("onLost :: network = %s", network)
                connectedNetworks.remove(network.toString())
                // For example, losing Wi-Fi while a cellular network is still in the set leaves
                // the value true.
                if (connectedNetworks.isEmpty())
                    postValue(false)
                Timber.tag(LOG_TAG).d("onLost :: currently connected = %s", connectedNetworks)
            }
        }
        return connectivityManagerCallback
    }

    /**
     * A null capabilities result, such as when there is no active network, yields false.
     */
    private fun updateConnection() {
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // postValue delivers on the main thread, so several posts made before delivery may
        // collapse into the last one.
        postValue(
            networkCapabilities != null
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        )
    }

    companion object {
        private const val LOG_TAG = "ConnectionLiveData"
    }
}
