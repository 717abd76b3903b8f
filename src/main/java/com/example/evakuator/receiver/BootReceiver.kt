/*
 * After the device boots, restarts LocationService with the truck settings saved in shared
 * preferences. It does so only if the service_running flag was left true and both truck name and
 * phone are set. The truck id is rebuilt from the phone by the same rule WatchdogReceiver uses,
 * and a failed start is only logged.
 */
package com.example.evakuator.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.example.evakuator.service.LocationService

class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        // Accepts the standard boot broadcast and two quick-boot power-on actions; anything else,
        // including a null intent, returns at once.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON" &&
            action != "com.htc.intent.action.QUICKBOOT_POWERON") {
            return
        }

        Log.d(TAG, "Boot completed, checking if service should start...")

        val prefs = context.getSharedPreferences("evacuator_prefs", Context.MODE_PRIVATE)
        val wasRunning = prefs.getBoolean("service_running", false)

        if (!wasRunning) {
            Log.d(TAG, "Service was not running before reboot, skipping")
            return
        }

        val truckName = prefs.getString("truck_name", "") ?: ""
        val truckPhone = prefs.getString("truck_phone", "") ?: ""
        val serverUrl = prefs.getString("server_url", "https://tow-service.example") ?: ""
        val status = prefs.getString("truck_status", "free") ?: "free"
        // Keeps the last six digits: "+1 555 010 2233" gives "truck-102233", a phone with fewer
        // digits keeps them all, and one with none gives "truck-".
        val truckId = "truck-" + truckPhone.filter { it.isDigit() }.takeLast(6)

        if (truckName.isNotBlank() && truckPhone.isNotBlank()) {
            Log.d(TAG, "Starting LocationService after boot for $truckName")
            val serviceIntent = Intent(context, LocationService::class.java).apply {
                // this. is needed because the local val action would otherwise shadow the Intent
                // property.
                this.action = LocationService.ACTION_START
                putExtra(LocationService.EXTRA_TRUCK_ID, truckId)
                putExtra(LocationService.EXTRA_TRUCK_NAME, truckName)
                putExtra(LocationService.EXTRA_TRUCK_PHONE, truckPhone)
                putExtra(LocationService.EXTRA_SERVER_URL, serverUrl)
                putExtra(LocationService.EXTRA_STATUS, status)
            }
            try {
                // From Android O a start from the background has to use startForegroundService,
                // and the service must then call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
            } catch (e: Exception) {
                // The start is not retried here; the boot broadcast ends with only this log entry.
                Log.e(TAG, "Failed to start service after boot: ${e.message}")
            }
        } else {
            Log.d(TAG, "Settings incomplete, skipping service start")
        }
    }
}
