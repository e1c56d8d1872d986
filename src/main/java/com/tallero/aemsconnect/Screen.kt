/*
 * Represents each app screen as one case of a closed set; every case except DeviceList carries the
 * selected device, and later cases also carry its password.
 */
package com.tallero.aemsconnect

import com.tallero.aemsconnect.wifi.EspDevice

/**
 * Streng typisert navigering mellom appens skjermer.
 */
sealed class Screen {
    data object DeviceList : Screen()
    data class EnterPassword(val device: EspDevice) : Screen()
    data class Connecting(val device: EspDevice, val password: String) : Screen()
    data class DeviceWeb(val device: EspDevice, val password: String) : Screen()
}
