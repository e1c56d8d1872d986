package com.tallero.aemsconnect.ui

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.tallero.aemsconnect.R
import org.json.JSONObject

private const val DEVICE_WEBSERVER_URL = "http://192.168.4.1"

/**
 * Viser enhetens innebygde webgrensesnitt i en WebView.
 *
 * Innloggingen skjer via /login?pwd=<kodeord>, som sendes automatisk
 * etter sideinnlasting, til kodeordet er sendt én gang.
 */
@Composable
fun DeviceWebViewScreen(
    loginPassword: String,
    onBack: () -> Unit,
) {
    // Systemets tilbake-handling går samme vei som tilbake-knappen (FAB).
    BackHandler(onBack = onBack)

    Box(modifier = Modifier.fillMaxSize()) {
        // The factory runs only when the view is created, so later changes to loginPassword are
        // not seen.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        // Sann når kodeordet er sendt: et avvist kodeord sendes ikke
                        // igjen, så innloggingssiden lastes ikke om og om igjen.
                        var loginSent = false

                        // Injisér auto-login (kun på enhetens egne sider, til kodeordet
                        // er sendt) + lokal font så snart hver side er lastet.
                        override fun onPageFinished(view: WebView, url: String?) {
                            super.onPageFinished(view, url)
                            // Limiting this to the device origin keeps the password out of any
                            // other site the WebView navigates to.
                            if (isDeviceWebserverUrl(url) && !loginSent) {
                                // evaluateJavascript returns the script's result JSON-encoded, so
                                // only a literal true counts; false or null leave loginSent false
                                // and the next page load retries.
                                view.evaluateJavascript(autoLoginScript(loginPassword)) { loginSent = it == "true" }
                            }
                            // Runs on every finished page, whatever its origin, and rereads and
                            // re-encodes both fonts each time.
                            view.evaluateJavascript(localBrandFontScript(context), null)
                        }
                    }
                    // Viser JavaScript alert()- og confirm()-kall som AlertDialog.
                    webChromeClient = object : WebChromeClient() {
                        override fun onJsConfirm(
                            view: WebView,
                            url: String?,
                            message: String,
                            result: JsResult,
                        ): Boolean {
                            AlertDialog.Builder(context)
                                .setMessage(message)
                                .setPositiveButton("OK") { _, _ -> result.confirm() }
                                .setNegativeButton("Cancel") { _, _ -> result.cancel() }
                                .setOnCancelListener { result.cancel() }
                                .show()
                            // Returning true makes the page's JavaScript wait until result is
                            // confirmed or cancelled, so every dialog path, dismissal included,
                            // resolves it.
                            return true
                        }

                        override fun onJsAlert(
                            view: WebView,
                            url: String?,
                            message: String,
                            result: JsResult,
                        ): Boolean {
                            AlertDialog.Builder(context)
                                .setMessage(message)
                                .setPositiveButton("OK") { _, _ -> result.confirm() }
                                .setOnCancelListener { result.confirm() }
                                .show()
                            // Dismissing an alert also confirms it, since an alert has no cancel
                            // outcome.
                            return true
                        }
                    }

                    // Tøm bufring, historie og Web Storage (localStorage,
                    // sessionStorage) hver gang WebView-en opprettes.
                    clearCache(true)
                    clearHistory()
                    // WebStorage is a process-wide singleton, so this clears storage for every
                    // WebView in the app.
                    WebStorage.getInstance().deleteAllData()

                    loadUrl(DEVICE_WEBSERVER_URL)
                }
            },
        )
        FloatingActionButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Tilbake til søk",
            )
        }
    }
}

private fun isDeviceWebserverUrl(url: String?): Boolean {
    // A null url never counts as the device, so no login is attempted.
    if (url == null) return false
    val device = Uri.parse(DEVICE_WEBSERVER_URL)
    val page = Uri.parse(url)
    return page.scheme.equals(device.scheme, ignoreCase = true) &&
        page.host.equals(device.host, ignoreCase = true) &&
        page.port == device.port
}

// Injiseres ved hver innlasting av enhetens sider til kodeordet er sendt: finnes passordfeltet
// (name="pwd") på siden, sendes kodeordet som ?pwd=<kodeord> til /login og skriptet gir true.
// JSONObject.quote gir en trygt kodet JavaScript-strengliteral av kodeordet.
internal fun autoLoginScript(password: String): String {
    // quote adds the surrounding double quotes and escapes inner ones, so a"b becomes "a\"b";
    // encodeURIComponent then escapes the value for the query.
    val quoted = JSONObject.quote(password)
    return """
        (function() {
            var field = document.querySelector('input[type="password"][name="pwd"]');
            if (!field) return false;
            window.location.href = '/login?pwd=' + encodeURIComponent($quoted);
            return true;
        })();
    """.trimIndent()
}

// Fjerner alle <link> til fonts.googleapis.com og fonts.gstatic.com og legger
// inn lokale versjoner av Teko og Roboto Condensed som base64 @font-face-data.
internal fun localBrandFontScript(context: Context): String {
    val logoFont = readFontAsBase64(context, R.font.teko_variable)
    val titleFont = readFontAsBase64(context, R.font.roboto_condensed_variable)
    return """
        (function() {
            document.querySelectorAll(
                'link[href*="fonts.googleapis.com"], link[href*="fonts.gstatic.com"]'
            ).forEach(function(el) { el.remove(); });

            var style = document.createElement('style');
            style.textContent =
                "@font-face { font-family: 'Teko'; font-weight: 100 900; " +
                "src: url(data:font/ttf;base64,$logoFont) format('truetype'); }" +
                "@font-face { font-family: 'Roboto Condensed'; font-weight: 100 900; " +
                "src: url(data:font/ttf;base64,$titleFont) format('truetype'); }";
            document.head.appendChild(style);
        })();
    """.trimIndent()
}

private fun readFontAsBase64(context: Context, fontResId: Int): String {
    // use closes the resource stream even if reading fails.
    val bytes = context.resources.openRawResource(fontResId).use { it.readBytes() }
    // NO_WRAP keeps the output on one line, as the data URL inside a double-quoted JavaScript
    // string needs.
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
}
