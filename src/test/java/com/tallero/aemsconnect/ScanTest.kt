/*
 * Checks what the list shows for given scan results, with Robolectric's WifiManager supplying
 * them. rows() reads each row's texts from the semantics tree, so the assertions see the display
 * name and the SSID in screen order.
 */
package com.tallero.aemsconnect

import android.Manifest
import android.net.wifi.WifiManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScanTest : AppTest() {
    /** Each listed row's texts: display name, then SSID. */
    private fun rows() = compose.onAllNodesWithText("§AE-", substring = true).fetchSemanticsNodes()
        .map { node -> node.config[SemanticsProperties.Text].joinToString() }

    @Test
    fun listsMarkedNetworksOncePerSsidStrongestFirstAndScansAgain() {
        grantPermissions()
        // Boiler appears twice, at -80 and -70, and HomeWifi lacks the marker. The expected list
        // has one row per marked SSID, ordered by signal, so Pump at -40 comes before Boiler.
        setScanResults("§AE-Boiler" to -80, "§AE-Pump" to -40, "§AE-Boiler" to -70, "HomeWifi" to -30)
        launch()
        assertEquals(listOf("Pump, §AE-Pump", "Boiler, §AE-Boiler"), rows())
        // No indeterminate progress indicator means the scan started at launch has already ended.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertDoesNotExist()

        setScanResults("§AE-Heater" to -50)
        compose.onNodeWithText("Scan").performClick()
        assertEquals(listOf("Heater, §AE-Heater"), rows())
    }

    @Test
    fun listsCachedResultsAtOnceWhenTheScanCannotStart() {
        grantPermissions()
        // startScan now reports failure, so the app has to fall back to the results already
        // cached.
        shadowOf(app.getSystemService(WifiManager::class.java)).setStartScanSucceeds(false)
        // No results: no broadcast comes, so only the scanner's own fallback ends the scan.
        setScanResults()
        launch()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertDoesNotExist()

        setScanResults("§AE-Pump" to -40)
        compose.onNodeWithText("Scan").performClick()
        assertEquals(listOf("Pump, §AE-Pump"), rows())
    }

    @Test
    fun listsNothingWithoutFineLocation() {
        grantPermissions()
        setScanResults("§AE-Pump" to -40)
        launch()
        // The permission is taken away after launch, so only the scan started by the button runs
        // without it, and that scan must list nothing.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.onNodeWithText("Scan").performClick()
        assertEquals(emptyList<String>(), rows())
    }
}
