/*
 * Runs the first-launch permission chain and hosts the Compose screen that starts and stops
 * LocationService. The chain runs in a fixed order, each step only after the previous one is
 * granted or already held: fine location (plus notifications on Android 13+), then background
 * location on Android 10+, then the battery-optimisation exemption, then a one-time autostart
 * hint. SharedPreferences keys record whether the chain and the hint have already run and whether
 * the service was last started or stopped. The UI callbacks pass the truck details into the
 * service through Intent extras.
 */
package com.example.evakuator

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.example.evakuator.service.LocationService
import com.example.evakuator.ui.theme.EvakuatorTheme

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before anything reads it, so every method below relies on onCreate
     * having run first.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Registered as a field initializer so registration happens before the activity reaches
     * STARTED. A permission missing from the result map counts as denied.
     */
    private val multiplePermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val fineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
        
        if (fineLocationGranted) {
            // Only fine location gates the next step; coarse and notification results are ignored
            // here.
            requestBackgroundLocation()
        } else {
            Toast.makeText(this, "GPS необходим для работы!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reached only on Android 10+, where background location must be requested separately after
     * foreground location is granted.
     */
    private val backgroundLocationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            requestBatteryOptimization()
        } else {
            Toast.makeText(this, "Нужно разрешение 'Всегда' для работы при выключенном экране", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        prefs = getSharedPreferences("evacuator_prefs", Context.MODE_PRIVATE)
        
        // The flag is written right after the flow starts, not when it finishes, because the
        // dialogs are asynchronous. So the chain runs on the first launch only, even if the user
        // denies something.
        if (!prefs.getBoolean("permissions_asked", false)) {
            startPermissionFlow()
            prefs.edit().putBoolean("permissions_asked", true).apply()
        }

        setContent {
            EvakuatorTheme {
                EvacuatorApp(
                    prefs = prefs,
                    onStartService = { name, phone, url, status ->
                        // Перед тем как стартовать сервис, на всякий случай попросим батарею
                        requestBatteryOptimization()
                        startLocationService(name, phone, url, status)
                    },
                    onStopService = { stopLocationService() }
                )
            }
        }
    }

    /**
     * Skips the rationale dialog and jumps to the background step when fine location is already
     * granted.
     */
    private fun startPermissionFlow() {
        val permissionsToRequest = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        val hasFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        if (!hasFineLocation) {
            // Not cancelable, so the only way out is the button, which launches the system request
            // and keeps the chain moving.
            AlertDialog.Builder(this)
                .setTitle("📍 Геолокация")
                .setMessage("Для отслеживания позиции эвакуатора нужен доступ к GPS.\n\nНажмите «Далее» и разрешите доступ к местоположению.")
                .setPositiveButton("Далее") { _, _ ->
                    multiplePermissionsLauncher.launch(permissionsToRequest.toTypedArray())
                }
                .setCancelable(false)
                .show()
        } else {
            requestBackgroundLocation()
        }
    }

    private fun requestBackgroundLocation() {
        // Below Android 10 foreground location also covers background use, so the chain goes
        // straight to the battery step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val hasBackgroundLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (!hasBackgroundLocation) {
                AlertDialog.Builder(this)
                    .setTitle("📍 Геолокация в любом режиме")
                    .setMessage("Чтобы GPS работал при выключенном экране и в фоне, нужно выбрать:\n\n«Разрешить в любом режиме»\n\nБез этого координаты перестанут отправляться когда телефон заблокирован!")
                    .setPositiveButton("Понятно, Далее") { _, _ ->
                        backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                    .setCancelable(false)
                    .show()
            } else {
                requestBatteryOptimization()
            }
        } else {
            requestBatteryOptimization()
        }
    }

    private fun requestBatteryOptimization() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        
        // Both branches end by showing the autostart hint at most once, gated by the
        // "autostart_shown" key.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            AlertDialog.Builder(this)
                .setTitle("🔋 Оптимизация батареи")
                .setMessage("Сейчас появится запрос на отключение режима экономии батареи для приложения.\n\nНажмите «Разрешить», чтобы система не выключала GPS в режиме сна.")
                .setPositiveButton("Далее") { _, _ ->
                    try {
                        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                            data = Uri.parse("package:$packageName")
                        }
                        // Opens the system prompt for exempting this package; a failure to launch
                        // it is printed and the hint below still gets scheduled.
                        startActivity(intent)
                    } catch (e: Exception) { e.printStackTrace() }

                    // Show the autostart hint if it has not been shown yet
                    if (!prefs.getBoolean("autostart_shown", false)) {
                        // The 2000 ms delay lets the system prompt come up first; the flag is set
                        // only once the hint is actually shown.
                        window.decorView.postDelayed({
                            showAppAutostartSettings()
                            prefs.edit().putBoolean("autostart_shown", true).apply()
                        }, 2000)
                    }
                }
                .setCancelable(false)
                .show()
        } else {
            // Already allowed battery opt, check autostart
            if (!prefs.getBoolean("autostart_shown", false)) {
                showAppAutostartSettings()
                prefs.edit().putBoolean("autostart_shown", true).apply()
            }
        }
    }

    /**
     * Opens a general settings screen, since no screen for a specific autostart setting is
     * requested.
     */
    private fun showAppAutostartSettings() {
        AlertDialog.Builder(this)
            .setTitle("⚙️ Автозагрузка и фоновый режим")
            .setMessage("Сейчас откроется главная системная вкладка «Приложения».\n\nПожалуйста, найдите прямо в ней (или в разделе разрешений) разделы:\n1. «Автозапуск» (или Автозагрузка) — включите для нашего приложения\n2. «Фоновый режим» (или Контроль активности) — выберите 'Без ограничений'\n\nБез этого телефон будет убивать GPS!")
            .setPositiveButton("Понятно, Открыть") { _, _ ->
                try {
                    // Try to open the list of all applications
                    val intent = Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS)
                    startActivity(intent)
                } catch (e: Exception) {
                    // Fallback if the first one fails
                    try {
                        // Reached only when the all-apps list cannot be opened; a second failure
                        // is printed and nothing else opens.
                        val intent = Intent(Settings.ACTION_APPLICATION_SETTINGS)
                        startActivity(intent)
                    } catch (e2: Exception) { e2.printStackTrace() }
                }
            }
            .setNegativeButton("Пропустить", null)
            .setCancelable(false)
            .show()
    }

    private fun startLocationService(truckName: String, truckPhone: String, serverUrl: String, status: String) {
        // The id keeps only the last six digits of the phone, e.g. "+7 (912) 345-67-89" gives
        // "79123456789", then "456789", so "truck-456789". A phone with fewer digits gives a
        // shorter suffix, and one with no digits gives "truck-".
        val truckId = "truck-${truckPhone.filter { it.isDigit() }.takeLast(6)}"
        // The running flag is saved before the service is started, so it reads true even if the
        // start then fails.
        prefs.edit().putBoolean("service_running", true).apply()
        val serviceIntent = Intent(this, LocationService::class.java).apply {
            action = LocationService.ACTION_START
            putExtra(LocationService.EXTRA_TRUCK_ID, truckId)
            putExtra(LocationService.EXTRA_TRUCK_NAME, truckName)
            putExtra(LocationService.EXTRA_TRUCK_PHONE, truckPhone)
            putExtra(LocationService.EXTRA_SERVER_URL, serverUrl)
            putExtra(LocationService.EXTRA_STATUS, status)
        }
        
        // From Android 8 a background-launched service must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
        Toast.makeText(this, "Служба запущена ✓", Toast.LENGTH_SHORT).show()
    }

    private fun stopLocationService() {
        prefs.edit().putBoolean("service_running", false).apply()
        // Stopping is done by sending ACTION_STOP through startService, which leaves
        // LocationService to handle its own shutdown.
        startService(Intent(this, LocationService::class.java).apply { action = LocationService.ACTION_STOP })
        Toast.makeText(this, "Служба остановлена", Toast.LENGTH_SHORT).show()
    }
}
