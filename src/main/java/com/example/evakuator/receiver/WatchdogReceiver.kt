/*
 * On the watchdog broadcast, relaunches LocationService from the saved preferences whenever the
 * service_running flag says it should run. It reads the same preference keys and applies the same
 * checks and truck id rule as BootReceiver. A start request for a service that is already running
 * delivers ACTION_START to it again rather than creating a second instance.
 */
package com.example.evakuator.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.example.evakuator.service.LocationService

class WatchdogReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "WatchdogReceiver"
        const val ACTION_WATCHDOG = "com.example.evakuator.WATCHDOG_CHECK"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Only this app's watchdog action is handled, and a null intent is ignored.
        if (intent?.action != ACTION_WATCHDOG) return

        Log.d(TAG, "Watchdog alarm fired, checking service...")

        val prefs = context.getSharedPreferences("evacuator_prefs", Context.MODE_PRIVATE)
        // The saved flag decides, not the actual service state, so while it stays true every
        // firing sends a start request.
        val shouldBeRunning = prefs.getBoolean("service_running", false)

        if (!shouldBeRunning) {
            Log.d(TAG, "Service should not be running, ignoring watchdog")
            return
        }

        val truckName = prefs.getString("truck_name", "") ?: ""
        val truckPhone = prefs.getString("truck_phone", "") ?: ""
        val serverUrl = prefs.getString("server_url", "https://tow-service.example") ?: ""
        val status = prefs.getString("truck_status", "free") ?: "free"
        // Last six digits of the phone: "555-0102" yields "truck-550102".
        val truckId = "truck-" + truckPhone.filter { it.isDigit() }.takeLast(6)

        // With incomplete settings nothing is started and nothing is logged.
        if (truckName.isNotBlank() && truckPhone.isNotBlank()) {
            Log.d(TAG, "Restarting LocationService via watchdog for $truckName")
            val serviceIntent = Intent(context, LocationService::class.java).apply {
                action = LocationService.ACTION_START
                putExtra(LocationService.EXTRA_TRUCK_ID, truckId)
                putExtra(LocationService.EXTRA_TRUCK_NAME, truckName)
                putExtra(LocationService.EXTRA_TRUCK_PHONE, truckPhone)
                putExtra(LocationService.EXTRA_SERVER_URL, serverUrl)
                putExtra(LocationService.EXTRA_STATUS, status)
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
            } catch (e: Exception) {
                // A refused start is logged and not retried within this broadcast.
                Log.e(TAG, "Watchdog failed to restart service: ${e.message}")
            }
        }
    }
}
