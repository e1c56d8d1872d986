/*
 * Saves one password per SSID in private shared preferences, with the SSID itself as the key.
 */
package com.tallero.aemsconnect.wifi

import android.content.Context
import android.content.SharedPreferences

class EspPasswordStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("esp_device_passwords", Context.MODE_PRIVATE)

    /**
     * Null when nothing was saved for this SSID.
     */
    fun get(ssid: String): String? = prefs.getString(ssid, null)

    fun save(ssid: String, password: String) {
        prefs.edit().putString(ssid, password).apply()
    }

    fun clear(ssid: String) {
        prefs.edit().remove(ssid).apply()
    }
}
