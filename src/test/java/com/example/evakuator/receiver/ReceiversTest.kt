/*
 * Checks that the boot and watchdog receivers declared in the manifest restart LocationService
 * only from saved settings marked running and complete. Each test writes those settings and then
 * delivers the broadcast as the system would.
 */
package com.example.evakuator.receiver

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.evakuator.assertStartsTruckOnDuty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("evacuator_prefs", Context.MODE_PRIVATE)

    /**
     * commit returns only after the write, so the receiver sees these values.
     */
    private fun save(running: Boolean, phone: String = "+7 (912) 345-67-89") {
        prefs.edit()
            .putString("truck_name", "Эвакуатор 7")
            .putString("truck_phone", phone)
            .putString("server_url", "http://127.0.0.1:3000")
            .putString("truck_status", "busy")
            .putBoolean("service_running", running)
            .commit()
    }

    /** Delivers the broadcast as the system does, to the receivers that the manifest declares. */
    private fun broadcast(action: String): Intent? {
        // Setting the package makes the broadcast explicit to this app's receivers. Idling runs
        // onReceive, and nextStartedService is null when no start followed.
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun bootRestartsTheServiceThatWasOnDuty() {
        save(running = true)
        val intent = broadcast(Intent.ACTION_BOOT_COMPLETED)!!
        assertStartsTruckOnDuty(intent)
    }

    @Test
    fun bootLeavesAStoppedOrIncompleteTruckAlone() {
        save(running = false)
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED))
        // An empty phone with the running flag set still counts as incomplete; this is checked
        // through the second boot action.
        save(running = true, phone = "")
        assertNull(broadcast("android.intent.action.QUICKBOOT_POWERON"))
    }

    @Test
    fun watchdogRestartsOnlyAServiceOnDuty() {
        save(running = true)
        assertEquals("truck-456789", broadcast(WatchdogReceiver.ACTION_WATCHDOG)?.getStringExtra("truck_id"))
        save(running = false)
        assertNull(broadcast(WatchdogReceiver.ACTION_WATCHDOG))
    }
}
