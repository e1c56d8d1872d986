package com.tallero.aemsconnect.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * The app's MaterialTheme: a light or dark colour scheme after the system setting.
 */
@Composable
fun AEMSconnectTheme(content: @Composable () -> Unit) {
    // Uses the default Material 3 light and dark schemes and follows the system setting on each
    // recomposition.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
