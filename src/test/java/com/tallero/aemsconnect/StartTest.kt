/*
 * Covers what MainActivity does at start, depending on the permissions it holds. Without them, it
 * requests fine location and nearby WiFi devices together and shows a prompt, and the Grant
 * Permission button requests them again. The test then grants them and delivers the result by
 * calling onRequestPermissionsResult itself. With the permissions already held, the activity shows
 * the list at once and registers for scan results.
 */
package com.tallero.aemsconnect

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartTest : AppTest() {
    @Test
    fun asksForPermissionsUntilGrantedThenShowsTheList() {
        val activity = launch().activity
        val first = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES),
            first.requestedPermissions.toList(),
        )
        compose.onNodeWithText("Location permission is required to scan for nearby WiFi devices.").assertExists()

        compose.onNodeWithText("Grant Permission").performClick()
        val again = shadowOf(activity).lastRequestedPermission
        // A new request object shows that the button asked again rather than the first request
        // being reused.
        assertNotSame(first, again)

        grantPermissions()
        // The result is fed back here by hand, with every entry marked granted, as the system
        // would report it after the user agrees.
        activity.onRequestPermissionsResult(
            again.requestCode,
            again.requestedPermissions,
            IntArray(again.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        compose.onNodeWithText("Scan").assertExists()
        compose.onNodeWithText("Grant Permission").assertDoesNotExist()
    }

    @Test
    fun withPermissionsHeldGoesStraightToTheListAndScans() {
        grantPermissions()
        val activity = launch().activity
        assertNull(shadowOf(activity).lastRequestedPermission)
        compose.onNodeWithText("Scan").assertExists()
        assertTrue(shadowOf(app).hasReceiverForIntent(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)))
    }
}
