/*
 * Collects a password for one device in a text field local to this composable and hands it to the
 * caller only when Connect is pressed. Cancel reports through its own callback and does not pass
 * on the typed text, so the caller sees a password only on submit.
 */
package com.tallero.aemsconnect.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Asks for the WiFi password of one device; Connect stays disabled while the field is empty.
 */
@Composable
fun PasswordPromptScreen(
    deviceName: String,
    onPasswordSubmit: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // The value is remembered only while the prompt stays in the composition, so each new visit to
    // the prompt starts with a blank field and a disabled Connect button.
    var password by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Password for \"$deviceName\"")
        // PasswordVisualTransformation only masks the characters on screen; the plain text in
        // password is what reaches onPasswordSubmit.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.padding(top = 16.dp),
        )
        Row(modifier = Modifier.padding(top = 16.dp)) {
            TextButton(onClick = onCancel) { Text("Cancel") }
            Button(
                onClick = { onPasswordSubmit(password) },
                enabled = password.isNotEmpty(),
            ) { Text("Connect") }
        }
    }
}
