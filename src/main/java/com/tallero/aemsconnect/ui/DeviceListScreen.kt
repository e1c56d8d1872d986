/*
 * Draws the device list as a stateless composable: the caller owns the device list and the
 * scanning flag. Scan clicks and connect requests go back out through the two callbacks, so a new
 * scan or a connection starts only through the caller.
 */
package com.tallero.aemsconnect.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.tallero.aemsconnect.wifi.EspDevice

/**
 * Lists the devices found by the last scan, with a button that starts a new one and a spinner
 * while it runs.
 */
@Composable
fun DeviceListScreen(
    devices: List<EspDevice>,
    isScanning: Boolean,
    onScanClick: () -> Unit,
    onConnectRequested: (EspDevice) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Button(
            onClick = onScanClick,
            modifier = Modifier.padding(16.dp),
        ) { Text("Scan") }
        // The spinner sits between the button and the list and shows only while isScanning holds.
        // The list stays visible under it, so the last results remain on screen during a new scan.
        if (isScanning) {
            CircularProgressIndicator()
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            deviceItems(devices, onConnectRequested)
        }
    }
}
