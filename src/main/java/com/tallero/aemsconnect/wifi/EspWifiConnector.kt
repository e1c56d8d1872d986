/*
 * Requests a Wi-Fi network by SSID and WPA2 passphrase, reports one EspConnectResult, and on
 * success binds the whole process to it. connect() begins with disconnect(), which drops pending
 * timeouts, the stored callback and the binding. A main-looper timeout fails the attempt after 20
 * seconds. The available and unavailable callbacks check a settled flag that the timeout also
 * sets, so they stay silent afterwards.
 */
package com.tallero.aemsconnect.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper

class EspWifiConnector(private val context: Context) {

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private var activeCallback: ConnectivityManager.NetworkCallback? = null

    // Runs each attempt's timeout; disconnect() removes a pending one.
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Connects to `ssid` with `password` and binds the process to that network.
     * Call [disconnect] when done.
     */
    fun connect(ssid: String, password: String, onResult: (EspConnectResult) -> Unit) {
        // Drops any earlier request, timeout and process binding, so only one callback is ever registered.
        disconnect()

        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()

        // The builder's default INTERNET capability is removed so a device access point with no
        // internet uplink can still satisfy the request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        var settled = false
        val timeoutRunnable = Runnable {
            settled = true
            onResult(EspConnectResult.Failed("Timed out connecting to $ssid. Check the password."))
        }
        // 20_000 ms is 20 seconds, counted from before requestNetwork() is called.
        handler.postDelayed(timeoutRunnable, 20_000)

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (settled) return
                settled = true
                handler.removeCallbacks(timeoutRunnable)
                // Binding makes the process's new sockets use this network instead of the default
                // one.
                connectivityManager.bindProcessToNetwork(network)
                onResult(EspConnectResult.Connected(network))
            }

            override fun onUnavailable() {
                if (settled) return
                settled = true
                handler.removeCallbacks(timeoutRunnable)
                onResult(EspConnectResult.Failed("Unable to connect to $ssid. Check the password."))
            }

            override fun onLost(network: Network) {
                // Only unbind the process; the callback stays registered until disconnect().
                connectivityManager.bindProcessToNetwork(null)
            }
        }

        // Stored before requesting so a later disconnect() can unregister it.
        activeCallback = callback
        connectivityManager.requestNetwork(request, callback)
    }

    /**
     * Also called at the start of connect(). With no active callback it only clears the timeout
     * and the binding.
     */
    fun disconnect() {
        handler.removeCallbacksAndMessages(null)
        activeCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        activeCallback = null
        // Null restores default routing for the process.
        connectivityManager.bindProcessToNetwork(null)
    }
}
