/*
 * Value for one scanned access point; its display name drops the marker prefix.
 */
package com.tallero.aemsconnect.wifi

data class EspDevice(
    val ssid: String,
    val bssid: String,
    val rssi: Int,
) {
    val displayName: String
        get() = ssid.removePrefix(EspWifiScanner.SSID_MARKER_PREFIX)
}
