/*
 * Runs the app's flow for joining nearby device WiFi networks. It asks for permissions, scans,
 * lets the user pick a device, gets a password from the store or a prompt, connects, and then
 * opens the device's web view. All UI state lives in remembered Compose state inside setContent,
 * and the single `screen` value picks which of four views is drawn. Views change only when
 * callbacks assign `screen`: the list leads to the prompt or to connecting, success leads to the
 * web view, and failure loops back to the prompt. The scanner, connector and store are built in
 * onCreate before setContent, and onDestroy shuts them down.
 */
package com.tallero.aemsconnect

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.tallero.aemsconnect.ui.DeviceListScreen
import com.tallero.aemsconnect.ui.DeviceWebViewScreen
import com.tallero.aemsconnect.ui.PasswordPromptScreen
import com.tallero.aemsconnect.ui.theme.AEMSconnectTheme
import com.tallero.aemsconnect.wifi.EspConnectResult
import com.tallero.aemsconnect.wifi.EspDevice
import com.tallero.aemsconnect.wifi.EspPasswordStore
import com.tallero.aemsconnect.wifi.EspWifiConnector
import com.tallero.aemsconnect.wifi.EspWifiScanner

class MainActivity : ComponentActivity() {

    /**
     * These are assigned in onCreate before setContent, so the composable callbacks and onDestroy
     * can use them without null checks; touching them before onCreate would throw.
     */
    private lateinit var scanner: EspWifiScanner
    private lateinit var connector: EspWifiConnector
    private lateinit var passwordStore: EspPasswordStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scanner = EspWifiScanner(this)
        connector = EspWifiConnector(this)
        passwordStore = EspPasswordStore(this)
        setContent {
            AEMSconnectTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // This is seeded from the current grant state, so a user who already granted
                    // access skips the request dialog. The launcher callback below overwrites it.
                    var hasPermissions by remember { mutableStateOf(hasRequiredPermissions()) }
                    var screen by remember { mutableStateOf<Screen>(Screen.DeviceList) }
                    var devices by remember { mutableStateOf<List<EspDevice>>(emptyList()) }
                    var isScanning by remember { mutableStateOf(false) }

                    // The callback sets the flag true only when every requested permission was
                    // granted. For example, if fine location is granted but the nearby-WiFi
                    // permission is denied, the flag stays false.
                    val permissionLauncher = rememberLauncherForActivityResult(
                        ActivityResultContracts.RequestMultiplePermissions(),
                    ) { granted ->
                        hasPermissions = granted.values.all { it }
                    }

                    // Keyed on Unit, this runs once on first composition and asks for permissions
                    // only when they are missing.
                    LaunchedEffect(Unit) {
                        if (!hasPermissions) {
                            permissionLauncher.launch(requiredPermissions())
                        }
                    }

                    // Keyed on hasPermissions, this starts a scan on first composition when
                    // permissions are already held. It scans again each time the flag changes to
                    // true after a grant.
                    LaunchedEffect(hasPermissions) {
                        if (hasPermissions) runScan({ isScanning = it }) { found ->
                            devices = found
                        }
                    }

                    // Binding `screen` to `current` lets each branch smart-cast and read the
                    // device and password carried by that screen.
                    when (val current = screen) {
                        is Screen.DeviceList -> {
                            // Without permissions, the list is replaced by a prompt whose button
                            // relaunches the same request.
                            if (!hasPermissions) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(24.dp),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text("Location permission is required to scan for nearby WiFi devices.")
                                    Button(
                                        onClick = { permissionLauncher.launch(requiredPermissions()) },
                                        modifier = Modifier.padding(top = 16.dp),
                                    ) { Text("Grant Permission") }
                                }
                            } else {
                                // Manual rescans reuse runScan. A connect request goes through
                                // startConnecting, which chooses between prompting and connecting
                                // directly.
                                DeviceListScreen(
                                    devices = devices,
                                    isScanning = isScanning,
                                    onScanClick = { runScan({ isScanning = it }) { devices = it } },
                                    onConnectRequested = { device ->
                                        startConnecting({ screen = it }, device)
                                    },
                                )
                            }
                        }

                        is Screen.EnterPassword -> {
                            // The submitted password goes straight into Screen.Connecting. Cancel
                            // returns to the list without touching the password store.
                            PasswordPromptScreen(
                                deviceName = current.device.displayName,
                                onPasswordSubmit = { password ->
                                    screen = Screen.Connecting(current.device, password)
                                },
                                onCancel = { screen = Screen.DeviceList },
                            )
                        }

                        is Screen.Connecting -> {
                            // Keyed on ssid and password, so a retry with a new password from the
                            // prompt restarts the connection attempt.
                            LaunchedEffect(current.device.ssid, current.password) {
                                connector.connect(current.device.ssid, current.password) { result ->
                                    when (result) {
                                        is EspConnectResult.Connected -> {
                                            // A password is stored only after a connection
                                            // succeeds with it. The web view screen is then given
                                            // the same password.
                                            passwordStore.save(current.device.ssid, current.password)
                                            screen = Screen.DeviceWeb(current.device, current.password)
                                        }
                                        is EspConnectResult.Failed -> {
                                            // On failure the saved password is removed, so the
                                            // next attempt asks the user. For example, if a stored
                                            // password "a" no longer works, it is cleared, a toast
                                            // shows the reason, and the prompt opens for that
                                            // device.
                                            passwordStore.clear(current.device.ssid)
                                            Toast.makeText(this@MainActivity, result.reason, Toast.LENGTH_LONG).show()
                                            screen = Screen.EnterPassword(current.device)
                                        }
                                    }
                                }
                            }

                            // Show a loading spinner while connecting.
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(24.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                CircularProgressIndicator()
                                Text(
                                    "Connecting to \"${current.device.displayName}\"…",
                                    modifier = Modifier.padding(top = 16.dp),
                                )
                                // Cancel disconnects before returning to the list, so leaving this
                                // screen ends the attempt.
                                Button(
                                    onClick = {
                                        connector.disconnect()
                                        screen = Screen.DeviceList
                                    },
                                    modifier = Modifier.padding(top = 16.dp),
                                ) {
                                    Text("Cancel")
                                }
                            }
                        }

                        is Screen.DeviceWeb -> {
                            // The WiFi password is reused as the web view's loginPassword. Going
                            // back disconnects from the device network and shows the list.
                            DeviceWebViewScreen(
                                loginPassword = current.password,
                                onBack = {
                                    connector.disconnect()
                                    screen = Screen.DeviceList
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The pending scan and any connection are released before the activity is torn down.
     */
    override fun onDestroy() {
        scanner.cancelPendingScan()
        connector.disconnect()
        super.onDestroy()
    }

    /**
     * From API 33 (TIRAMISU), nearby-WiFi access is requested alongside fine location. Older
     * versions ask only for fine location.
     */
    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * This returns true only when every permission from requiredPermissions is currently granted.
     */
    private fun hasRequiredPermissions(): Boolean =
        requiredPermissions().all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * The scanning flag is set to true before the scan starts. It is reset only inside the scan
     * callback, after results are delivered, so the UI shows scanning until that callback runs.
     */
    private fun runScan(isScanning: (Boolean) -> Unit, onResult: (List<EspDevice>) -> Unit) {
        isScanning(true)
        scanner.scan { results ->
            onResult(results)
            isScanning(false)
        }
    }

    /**
     * A stored password skips the prompt and connects at once. A null lookup, meaning nothing is
     * saved for this ssid, opens the password prompt.
     */
    private fun startConnecting(setScreen: (Screen) -> Unit, device: EspDevice) {
        val saved = passwordStore.get(device.ssid)
        if (saved != null) {
            setScreen(Screen.Connecting(device, saved))
        } else {
            setScreen(Screen.EnterPassword(device))
        }
    }
}
