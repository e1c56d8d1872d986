/*
 * Drives the connect flow from a list holding one marked network: tapping it opens the password
 * prompt, and submitting files a network request. The test then plays Android's part by firing
 * onAvailable or onUnavailable on that request's callback, or by running the main looper past the
 * app's timeout. It checks what the app keeps afterwards: the process binding, the stored password
 * and how many requests stay open.
 */
package com.tallero.aemsconnect

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tallero.aemsconnect.wifi.EspPasswordStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class ConnectTest : AppTest() {
    /**
     * Read afresh at each use, so every assertion sees the callbacks registered at that moment.
     */
    private val callbacks get() = shadowOf(connectivity).networkCallbacks

    @Before
    fun listPump() {
        grantPermissions()
        // The SSID carries the marker prefix, so the list shows the row under the name Pump.
        setScanResults("§AE-Pump" to -40)
        launch()
    }

    @Test
    fun connectsWithTheGivenPasswordAndRemembersIt() {
        compose.onNodeWithText("Pump").performClick()
        compose.onNodeWithText("Password for \"Pump\"").assertExists()
        compose.onNodeWithText("Connect").assertIsNotEnabled()

        val network = compose.connectWith("secret")
        assertEquals(network, connectivity.boundNetworkForProcess)
        assertEquals("secret", EspPasswordStore(app).get("§AE-Pump"))
        compose.onNodeWithContentDescription("Tilbake til søk").performClick()

        // The password is now stored, so tapping the device skips the prompt and goes straight to
        // connecting, with exactly one request open.
        compose.onNodeWithText("Pump").performClick()
        compose.onNodeWithText("Connecting to \"Pump\"…").assertExists()
        assertEquals(1, callbacks.size)
    }

    @Test
    fun failureDropsThePasswordAndAsksAgain() {
        EspPasswordStore(app).save("§AE-Pump", "old")
        compose.onNodeWithText("Pump").performClick()
        compose.onNodeWithText("Connecting to \"Pump\"…").assertExists()
        // Android reports that the network cannot be reached. The app must then show a toast,
        // forget the stored password and ask for it again.
        callbacks.single().onUnavailable()
        compose.waitForIdle()
        assertEquals("Unable to connect to §AE-Pump. Check the password.", ShadowToast.getTextOfLatestToast())
        assertNull(EspPasswordStore(app).get("§AE-Pump"))
        compose.onNodeWithText("Password for \"Pump\"").assertExists()

        compose.onNode(hasSetTextAction()).performTextInput("wrong")
        compose.onNodeWithText("Connect").performClick()
        compose.onNodeWithText("Connecting to \"Pump\"…").assertExists()
        // Nothing answers this request, so moving the looper 20 seconds ahead lets only the app's
        // own timeout end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        compose.waitForIdle()
        assertEquals("Timed out connecting to §AE-Pump. Check the password.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Password for \"Pump\"").assertExists()
    }

    @Test
    fun cancelGoesBackToTheList() {
        compose.onNodeWithText("Pump").performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Scan").assertExists()

        compose.onNodeWithText("Pump").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("secret")
        compose.onNodeWithText("Connect").performClick()
        compose.onNodeWithText("Connecting to \"Pump\"…").assertExists()
        assertEquals(1, callbacks.size)
        // Cancelling while connecting must withdraw the request and leave the process bound to no
        // network.
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForIdle()
        assertDisconnectedAtTheList()
        // The dropped request's timeout does not come back later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        compose.waitForIdle()
        assertDisconnectedAtTheList()
    }
}
