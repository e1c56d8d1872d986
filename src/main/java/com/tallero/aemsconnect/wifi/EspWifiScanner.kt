package com.tallero.aemsconnect.wifi

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager

import androidx.core.content.ContextCompat

class EspWifiScanner(private val context: Context) {

    companion object {
        /**
         * Only SSIDs starting with this prefix count as devices.
         */
        const val SSID_MARKER_PREFIX = "§AE-"
    }

    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    // Only registered transiently during scan(); unregistered as soon as results arrive.
    private var pendingReceiver: BroadcastReceiver? = null

    /**
     * Disconnects from the current Wi-Fi network, triggers a scan and calls [onResult]
     * with the discovered devices once the scan completes. The receiver is scoped to
     * this call and unregisters itself immediately after firing. If the scan cannot be
     * started, [onResult] gets the cached results right away.
     */
    fun scan(onResult: (List<EspDevice>) -> Unit) {
        // Keeps at most one receiver registered, so an earlier scan's callback never fires.
        cancelPendingScan()

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // Cleared before unregistering so a later cancelPendingScan() does not unregister
                // it a second time.
                pendingReceiver = null
                context.unregisterReceiver(this)
                onResult(currentDevices())
            }
        }
        pendingReceiver = receiver
        context.registerReceiver(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))

        @Suppress("DEPRECATION")
        wifiManager.disconnect()
        @Suppress("DEPRECATION")
        if (!wifiManager.startScan()) {
            // No broadcast will come, so the receiver is removed and cached results are returned
            // synchronously.
            cancelPendingScan()
            onResult(currentDevices())
        }
    }

    fun cancelPendingScan() {
        pendingReceiver?.let { context.unregisterReceiver(it) }
        pendingReceiver = null
    }

    /** Returns the most recent cached scan results without triggering a new scan. */
    fun currentDevices(): List<EspDevice> {
        // Without fine location the scan results are not readable, so an empty list is returned.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return emptyList()
        @Suppress("DEPRECATION")
        return wifiManager.scanResults
            .filter { it.SSID.startsWith(SSID_MARKER_PREFIX) }
            .distinctBy { it.SSID }
            .map { EspDevice(it.SSID, it.BSSID, it.level) }
            .sortedByDescending { it.rssi }
    }
}
