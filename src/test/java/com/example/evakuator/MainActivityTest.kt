/*
 * Drives MainActivity through its launcher intent under Robolectric: the first-launch permission
 * walk, the settings form, and the start and stop buttons. Platform dialogs are read and confirmed
 * through ShadowAlertDialog. Permission prompts are answered by feeding a result back into the
 * activity. Started services and activities are taken from the shadow application in order.
 * Assertions read the same preferences file that the screen and the receivers use.
 */
package com.example.evakuator

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.evakuator.service.LocationService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The tests seed and check the screen's settings directly through this file.
     */
    private val prefs = app.getSharedPreferences("evacuator_prefs", Context.MODE_PRIVATE)

    /** Starts the app as the launcher does, through the manifest's launcher entry. */
    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * Reads the newest platform dialog, presses its positive button and idles the main looper so
     * the next step of the walk runs. The reset makes the following call see only a dialog shown
     * after this one.
     */
    private fun dialogTitleAndContinue(): String {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val title = shadowOf(dialog).title.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.reset()
        return title
    }

    @Test
    fun launchShowsTheTruckSettings() {
        launch()
        compose.onNodeWithText("Название машины").assertExists()
        compose.onNodeWithText("Телефон").assertExists()
        compose.onNodeWithText("https://tow-service.example").assertExists()
        compose.onNodeWithText("Свободен").assertExists()
        compose.onNodeWithText("Служба остановлена").assertExists()
    }

    /** Grants what the activity asked for, answering through the system's permission result. */
    private fun grantRequested(activity: MainActivity): List<String> {
        // The runtime permission request arrives as a started-for-result intent. Every requested
        // name is granted on the shadow application and then reported back as granted, as the
        // system would do.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(app).grantPermissions(*names)
        val granted = IntArray(names.size) { PackageManager.PERMISSION_GRANTED }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted))
        shadowOf(Looper.getMainLooper()).idle()
        return names.toList()
    }

    @Test
    fun firstLaunchWalksThroughPermissionsOnce() {
        // The walk must follow this order: foreground location together with notifications, then
        // background location, then the battery optimisation exemption for this package, and then,
        // two seconds of main-looper time later, the autostart settings dialog.
        launch().onActivity { activity ->
            assertEquals("📍 Геолокация", dialogTitleAndContinue())
            val location = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
            assertEquals(location, grantRequested(activity))
            assertEquals("📍 Геолокация в любом режиме", dialogTitleAndContinue())
            assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), grantRequested(activity))
            assertEquals("🔋 Оптимизация батареи", dialogTitleAndContinue())
            val battery = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
            assertEquals("package:${app.packageName}", battery.dataString)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals("⚙️ Автозагрузка и фоновый режим", dialogTitleAndContinue())
            assertEquals(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        }
        // A second activity built afterwards shows no dialog, so a completed walk is not repeated.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun startButtonSavesSettingsAndStartsTheServiceInForeground() {
        launch()
        // Each field is found by its label, except the server field, which is found by the default
        // address it shows.
        compose.onNodeWithText("Название машины").performTextReplacement("Эвакуатор 7")
        compose.onNodeWithText("Телефон").performTextReplacement("+7 (912) 345-67-89")
        compose.onNodeWithText("https://tow-service.example").performTextReplacement("http://127.0.0.1:3000")
        compose.onNodeWithText("Занят").performClick()
        // The start button sits below the fields in a scrolling column, so it is scrolled into
        // view before the click.
        compose.onNodeWithText("Начать смену").performScrollTo().performClick()

        assertEquals("Эвакуатор 7", prefs.getString("truck_name", null))
        assertEquals("+7 (912) 345-67-89", prefs.getString("truck_phone", null))
        assertEquals("http://127.0.0.1:3000", prefs.getString("server_url", null))
        assertEquals("busy", prefs.getString("truck_status", null))
        assertEquals(true, prefs.getBoolean("service_running", false))
        assertEquals("Служба запущена ✓", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Служба работает ✓").assertExists()

        // The service is then built straight from the captured intent, with server_url pointed at
        // a local test server, to check that it goes to the foreground under notification id 1001.
        // onDestroy runs before close so that the server can wait for the link to shut.
        val intent = shadowOf(app).nextStartedService
        assertStartsTruckOnDuty(intent)
        val server = TestDispatchServer().accept()
        val service = Robolectric.buildService(LocationService::class.java, intent.putExtra("server_url", server.url)).create().startCommand(0, 1).get()
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        service.onDestroy()
        server.close()
    }

    @Test
    fun stopButtonSendsStopAndClearsTheRunningFlag() {
        // commit writes synchronously, so the screen reads the running flag as true on its first
        // composition.
        prefs.edit().putBoolean("service_running", true).commit()
        launch()
        compose.onNodeWithText("Служба работает ✓").assertExists()
        compose.onNodeWithText("Завершить смену").performScrollTo().performClick()
        assertEquals(LocationService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertEquals(false, prefs.getBoolean("service_running", true))
        assertEquals("Служба остановлена", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Служба остановлена").assertExists()
    }
}
