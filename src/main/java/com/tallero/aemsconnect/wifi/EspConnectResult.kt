/*
 * Outcome of a connection attempt: the joined network or a failure message.
 */
package com.tallero.aemsconnect.wifi

import android.net.Network

sealed class EspConnectResult {
    data class Connected(val network: Network) : EspConnectResult()
    data class Failed(val reason: String) : EspConnectResult()
}
