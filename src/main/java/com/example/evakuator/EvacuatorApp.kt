/*
 * Renders the shift screen: fields for the truck's name, phone and server address, plus a free or
 * busy choice. Each field is seeded once from shared preferences and then held as local state.
 * Starting a shift writes all four values back to the preferences before handing them to
 * onStartService. Both buttons then re-read the running flag from the preferences, so the status
 * line shows what the callbacks stored rather than what the screen assumes.
 */
package com.example.evakuator

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** The statuses a truck reports with its position: the value sent and its label. */
private val statuses = listOf("free" to "Свободен", "busy" to "Занят")

/**
 * The main screen. The settings are kept in [prefs] under the keys that BootReceiver and
 * WatchdogReceiver read back when they restart the service.
 */
@Composable
fun EvacuatorApp(
    prefs: SharedPreferences,
    onStartService: (name: String, phone: String, url: String, status: String) -> Unit,
    onStopService: () -> Unit
) {
    // remember keeps the value read on first composition, so later preference writes by other code
    // do not reach these fields until the screen is recreated. The elvis fallback covers a null
    // from getString.
    var name by remember { mutableStateOf(prefs.getString("truck_name", "") ?: "") }
    var phone by remember { mutableStateOf(prefs.getString("truck_phone", "") ?: "") }
    // Only a missing key gets the default address; a stored empty string stays empty.
    var url by remember { mutableStateOf(prefs.getString("server_url", "https://tow-service.example") ?: "") }
    var status by remember { mutableStateOf(prefs.getString("truck_status", "free") ?: "free") }
    // This screen only reads the flag; its value comes from whatever the start and stop callbacks
    // store.
    var running by remember { mutableStateOf(prefs.getBoolean("service_running", false)) }

    Scaffold { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("🚗 Эвакуатор", style = MaterialTheme.typography.headlineMedium)
            Text(if (running) "Служба работает ✓" else "Служба остановлена")
            OutlinedTextField(
                value = name, onValueChange = { name = it }, singleLine = true,
                label = { Text("Название машины") }, modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = phone, onValueChange = { phone = it }, singleLine = true,
                label = { Text("Телефон") }, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )
            OutlinedTextField(
                value = url, onValueChange = { url = it }, singleLine = true,
                label = { Text("Адрес сервера") }, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
            )
            Text("Статус")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair is a value and its label, and a chip stores the value: tapping "Занят"
                // sets status to "busy".
                statuses.forEach { (value, label) ->
                    FilterChip(selected = status == value, onClick = { status = value }, label = { Text(label) })
                }
            }
            // apply updates the in-memory preferences at once, so the callback and later readers
            // in this process see the new values. running is re-read only after the callback
            // returns, so it reflects what the callback stored synchronously.
            Button(
                onClick = {
                    prefs.edit()
                        .putString("truck_name", name)
                        .putString("truck_phone", phone)
                        .putString("server_url", url)
                        .putString("truck_status", status)
                        .apply()
                    onStartService(name, phone, url, status)
                    running = prefs.getBoolean("service_running", false)
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Начать смену") }
            OutlinedButton(
                onClick = {
                    onStopService()
                    running = prefs.getBoolean("service_running", false)
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Завершить смену") }
        }
    }
}
