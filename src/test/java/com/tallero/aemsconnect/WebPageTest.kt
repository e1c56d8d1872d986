/*
 * Checks the device page shown after connecting; each test starts from a connected Pump whose
 * password holds a quote mark. The WebView's clients are called directly with PageView objects
 * that record scripts. This lets the test see which scripts the app injects after each page load
 * and which dialog a page alert raises. The other tests leave the page by either back control, or
 * by closing the activity.
 */
package com.tallero.aemsconnect

import android.content.DialogInterface
import android.content.Intent
import android.net.wifi.WifiManager
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.util.Base64

@RunWith(AndroidJUnit4::class)
class WebPageTest : AppTest() {
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Stands in for the page's WebView and keeps each script run on it; the page has the login form. */
    private class PageView : WebView(app) {
        // Filled by evaluateJavascript in call order, so index 0 is the first script injected
        // after a load.
        val scripts = mutableListOf<String>()

        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            scripts += script
            // Answers every script with true, as if the login form were present.
            resultCallback?.onReceiveValue("true")
        }
    }

    /**
     * Depth-first search of the view tree that returns the first WebView it meets, or null if
     * there is none.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

    @Before
    fun connectToPump() {
        grantPermissions()
        setScanResults("§AE-Pump" to -40)
        scenario = launch()
        compose.onNodeWithText("Pump").performClick()
        // The quote mark checks that the password is escaped when it is placed inside the login
        // script.
        compose.connectWith("pa\"ss")
    }

    @Test
    fun showsTheDevicePageLoggedInWithBrandFontsAndDialogs() {
        val web = scenario.activity.window.decorView.findWebView()!!
        assertEquals("http://192.168.4.1", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(shadowOf(web).wasClearCacheCalled() && shadowOf(web).wasClearHistoryCalled())

        val font = "base64," + Base64.getEncoder().encodeToString(File("src/main/res/font/teko_variable.ttf").readBytes())
        val devicePage = PageView()
        web.webViewClient.onPageFinished(devicePage, "http://192.168.4.1/")
        assertEquals(2, devicePage.scripts.size)
        // The first finished load yields two scripts. The first is the login, with the password as
        // an escaped JS string literal passed through encodeURIComponent; the second is the font
        // script.
        assertTrue(devicePage.scripts[0].contains("'/login?pwd=' + encodeURIComponent(\"pa\\\"ss\")"))
        // Splitting the second script on the encoded font gives 3 parts, so the font is embedded
        // exactly twice.
        assertEquals(3, devicePage.scripts[1].split(font).size)
        val otherPage = PageView()
        web.webViewClient.onPageFinished(otherPage, "http://example.com/")
        // A page from any other origin gets only the font script and no login.
        assertEquals(devicePage.scripts.drop(1), otherPage.scripts)
        // The login form comes back: the refused password is not sent again.
        web.webViewClient.onPageFinished(devicePage, "http://192.168.4.1/login?pwd=pa%22ss")
        assertEquals(otherPage.scripts, devicePage.scripts.drop(2))

        // The alert is answered through the app's own dialog, and pressing its positive button
        // must confirm the JsResult.
        var confirmed = false
        val result = JsResult { confirmed = it.result }
        assertTrue(web.webChromeClient!!.onJsAlert(web, "http://192.168.4.1/", "Saved", result))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Saved", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.waitForIdle()
        assertTrue(confirmed)
    }

    @Test
    fun bothBackButtonsDisconnectAndShowTheList() {
        compose.onNodeWithContentDescription("Tilbake til søk").performClick()
        assertDisconnectedAtTheList()

        compose.onNodeWithText("Pump").performClick()
        compose.waitForIdle()
        shadowOf(connectivity).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(2))
        compose.waitForIdle()
        // A second connection, left this time through the system back dispatcher instead of the
        // on-screen button.
        scenario.activity.onBackPressedDispatcher.onBackPressed()
        assertDisconnectedAtTheList()
    }

    @Test
    fun leavingTheAppReleasesTheConnectionAndAPendingScan() {
        scenario.close()
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertNull(connectivity.boundNetworkForProcess)

        setScanResults()
        val scanning = launch()
        val scanResults = Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        assertTrue(shadowOf(app).hasReceiverForIntent(scanResults))
        // Closing while the launch scan is still pending must unregister the scan-results
        // receiver.
        scanning.close()
        assertFalse(shadowOf(app).hasReceiverForIntent(scanResults))
    }
}
