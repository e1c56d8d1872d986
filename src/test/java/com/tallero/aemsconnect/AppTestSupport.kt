package com.tallero.aemsconnect

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

// Shared by the tests: MainActivity started as Android starts it, with Robolectric's WifiManager,
// ConnectivityManager and WebView standing in for the device.

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Fails at once if the service is missing, rather than with a null later.
 */
val connectivity: ConnectivityManager get() = app.getSystemService(ConnectivityManager::class.java)!!

/**
 * StartTest expects MainActivity to request exactly these two permissions together.
 */
fun grantPermissions() =
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)

/** What the next WiFi scan finds: SSID to signal level. */
fun setScanResults(vararg networks: Pair<String, Int>) =
    shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(
        networks.map { (ssid, level) ->
            ScanResult().apply {
                // The SSID is stored without surrounding quotes, and the display name drops the
                // "§AE-" prefix.
                SSID = ssid
                BSSID = "02:00:00:00:00:00"
                // Higher (less negative) is stronger. The list puts -40 before -70.
                this.level = level
            }
        },
    )

/** Gives each test the compose rule, and closes the activities it started when it ends. */
abstract class AppTest {
    // This rule starts no activity. Each test calls launch(), and the rule works on whatever that
    // activity shows.
    @get:Rule
    val compose = createEmptyComposeRule()

    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    /** Starts MainActivity as Android does. */
    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { started += it }

    // Every started scenario is closed, so its receivers and network requests do not carry into
    // the next test.
    @After
    fun closeActivities() = started.forEach { it.close() }

    /** The list shows, with no network request left and the process bound to no network. */
    fun assertDisconnectedAtTheList() {
        compose.onNodeWithText("Scan").assertExists()
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertNull(connectivity.boundNetworkForProcess)
    }
}

val ActivityScenario<MainActivity>.activity: MainActivity
    get() {
        var activity: MainActivity? = null
        // onActivity runs the block before it returns, so the var is set once this line completes.
        onActivity { activity = it }
        return activity!!
    }

/** On the password prompt: gives [password], connects and lets Android bring the network up. */
fun ComposeTestRule.connectWith(password: String): Network {
    // The prompt has only one text field, so this finds the password field.
    onNode(hasSetTextAction()).performTextInput(password)
    onNodeWithText("Connect").performClick()
    // Lets the click register its network request; single() below fails if there are none or
    // several.
    waitForIdle()
    // Network 1 here. WebPageTest uses 2 for a second connection.
    val network = ShadowNetwork.newInstance(1)
    shadowOf(connectivity).networkCallbacks.single().onAvailable(network)
    waitForIdle()
    return network
}
