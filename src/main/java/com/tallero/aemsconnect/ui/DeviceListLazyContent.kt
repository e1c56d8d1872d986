package com.tallero.aemsconnect.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.tallero.aemsconnect.wifi.EspDevice

/**
 * Adds one clickable row per device: the display name as headline, the full SSID below it.
 */
internal fun LazyListScope.deviceItems(
    devices: List<EspDevice>,
    onDeviceSelected: (EspDevice) -> Unit,
) {
    // Rows are keyed by SSID, so the list must not hold two devices with the same SSID:
    // LazyColumn throws on duplicate keys. Stable keys keep each row's remembered click handler
    // with its device when the list reorders.
    items(
        items = devices,
        key = { device -> device.ssid },
    ) { device ->
        ListItem(
            headlineContent = {
                Text(
                    text = device.displayName,
                    style = MaterialTheme.typography.titleMedium,
                )
            },
            // Whole row is clickable; the click handler is remembered per callback and device.
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onDeviceSelected, device) {
                    { onDeviceSelected(device) }
                }),
            supportingContent = {
                Text(text = device.ssid)
            },
            leadingContent = {
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = null,
                )
            },
        )
    }
}
