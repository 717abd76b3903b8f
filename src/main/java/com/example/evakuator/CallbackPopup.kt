/*
 * Shows a modal dialog with the client's phone in large type. The close button and a tap outside
 * both call onDismiss. The call button only invokes onCallClick, so closing the dialog is left to
 * the caller.
 */
package com.example.evakuator

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Shows a client's request for a call back, with the client's phone. */
@Composable
fun CallbackPopup(phone: String, onCallClick: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("📞 Клиент просит перезвонить") },
        text = { Text(phone, style = MaterialTheme.typography.headlineSmall) },
        confirmButton = { Button(onClick = onCallClick) { Text("Позвонить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } }
    )
}
