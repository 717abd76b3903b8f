/*
 * Runs a foreground service that sends the device's GPS fixes to a dispatch server over a socket
 * and turns server events into notifications. onStartCommand stores the truck fields from the
 * start intent. It then reconnects SocketClient, requests fused location updates delivered on a
 * background HandlerThread, and arms watchdog alarms that a main-thread loop keeps pushing
 * forward. Each fix is reverse geocoded into a short address and emitted as location_update with
 * the shared truck id and status, and the ongoing notification shows that address or the
 * connection state. ACTION_STOP cancels the alarms and the loop, and onDestroy releases location
 * updates, the socket and the thread.
 */
package com.example.evakuator.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import com.example.evakuator.CallbackActivity
import com.example.evakuator.MainActivity
import com.example.evakuator.network.SocketClient
import com.example.evakuator.receiver.WatchdogReceiver
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.util.Locale

/**
 * Started only, never bound. The socket listener, the location callback and the watchdog loop all
 * read and write this one instance's fields, from the main thread and from locationThread.
 */
class LocationService : Service() {

    companion object {
        private const val TAG = "LocationService"
        private const val CHANNEL_ID = "evacuator_location_channel"
        private const val NOTIFICATION_ID = 1001
        private const val LOCATION_INTERVAL_MS = 15_000L // 15 seconds

        const val ACTION_START = "com.example.evakuator.START_LOCATION"
        const val ACTION_STOP = "com.example.evakuator.STOP_LOCATION"
        const val EXTRA_TRUCK_ID = "truck_id"
        const val EXTRA_TRUCK_NAME = "truck_name"
        const val EXTRA_TRUCK_PHONE = "truck_phone"
        const val EXTRA_SERVER_URL = "server_url"
        const val EXTRA_STATUS = "truck_status"

        /**
         * Process-wide flag exposed through isRunning(). It is set on every start pass and cleared
         * on stop and in onDestroy, and it is false again in a new process whatever the stored
         * preference says.
         */
        @Volatile
        private var isRunning = false

        fun isRunning(): Boolean = isRunning
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Replaced on every start pass. The listener below reads this field at call time, so it always
     * emits through the current client.
     */
    private var socketClient: SocketClient? = null
    /**
     * Kept so the exact same callback object can be removed on a repeated start and in onDestroy.
     */
    private var locationCallback: LocationCallback? = null
    /**
     * Built with a ru-RU locale, so street and town names come back in that locale.
     */
    private var geocoder: Geocoder? = null
    // Fixes are handled here, off the main thread, as reverse geocoding blocks on the network
    private val locationThread = HandlerThread("LocationService")

    /**
     * Empty until the first ACTION_START pass fills them. The registration message and every
     * location_update read these values at send time.
     */
    private var truckId = ""
    private var truckName = ""
    private var truckPhone = ""
    private var serverUrl = ""
    /**
     * Sent with each location_update. It changes only through the start extra or updateStatus, so
     * a new value shows up with the next fix, up to 15 s later.
     */
    private var currentStatus = "free"

    // Watchdog re-schedule interval
    private val WATCHDOG_RESCHEDULE_MS = 30_000L  // 30 секунд
    /**
     * Bound to the main looper, so the watchdog loop runs on the main thread, apart from the
     * location work.
     */
    private val watchdogHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 30 s. Each run re-arms all three alarms relative to now, and the loop
     * ends only through removeCallbacks on stop or destroy.
     */
    private val watchdogRunnable = object : Runnable {
        override fun run() {
            scheduleWatchdogAlarms()
            watchdogHandler.postDelayed(this, WATCHDOG_RESCHEDULE_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        geocoder = Geocoder(this, Locale("ru", "RU"))
        // Must be started before startLocationUpdates asks for its looper, which onCreate
        // guarantees because it runs before any onStartCommand.
        locationThread.start()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Missing extras fall back to fixed defaults, so a start without extras still
                // registers under a placeholder id and name.
                truckId = intent.getStringExtra(EXTRA_TRUCK_ID) ?: "truck-android"
                truckName = intent.getStringExtra(EXTRA_TRUCK_NAME) ?: "Эвакуатор"
                truckPhone = intent.getStringExtra(EXTRA_TRUCK_PHONE) ?: ""
                serverUrl = intent.getStringExtra(EXTRA_SERVER_URL) ?: "https://dispatch.example"
                currentStatus = intent.getStringExtra(EXTRA_STATUS) ?: "free"
            }
            ACTION_STOP -> {
                // Stop order: clear the flags, cancel the pending alarms and the re-arm loop, then
                // stopSelf. onDestroy then releases location updates, the socket and the thread.
                isRunning = false
                saveServiceState(false)
                cancelWatchdogAlarms()
                watchdogHandler.removeCallbacks(watchdogRunnable)
                stopSelf()
                return START_NOT_STICKY
            }
        }

        // This is reached for ACTION_START and for any other action, which keeps the truck fields'
        // current values. A restart after the process dies redelivers the last start intent
        // (START_REDELIVER_INTENT), so its extras come back. Each pass also reconnects the socket
        // and replaces the location request.
        isRunning = true
        saveServiceState(true)
        // Posted before any network or location work, so the service is in the foreground while
        // connecting.
        startForeground(NOTIFICATION_ID, createNotification("Запуск..."))
        connectToServer()
        startLocationUpdates()
        // Schedule watchdog alarms (через 1, 2 и 3 минуты)
        scheduleWatchdogAlarms()
        // Re-schedule watchdog alarms каждые 30 сек пока служба работает
        watchdogHandler.removeCallbacks(watchdogRunnable)
        watchdogHandler.postDelayed(watchdogRunnable, WATCHDOG_RESCHEDULE_MS)
        return START_REDELIVER_INTENT
    }

    private fun saveServiceState(running: Boolean) {
        try {
            // apply() writes asynchronously. Failures only get logged, so the stored flag can lag
            // behind isRunning.
            val prefs = getSharedPreferences("evacuator_prefs", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("service_running", running).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save service state: ${e.message}")
        }
    }

    private fun scheduleWatchdogAlarms() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Each pass arms alarms at now+60 s, now+120 s and now+180 s. Because the loop re-arms
        // every 30 s, the 60 s alarm is always 30 to 60 s away while the main looper keeps
        // running.
        val delays = longArrayOf(60_000L, 120_000L, 180_000L)

        for (i in delays.indices) {
            val intent = Intent(this, WatchdogReceiver::class.java).apply {
                action = WatchdogReceiver.ACTION_WATCHDOG
            }
            // Request codes 5000, 5001 and 5002 give each delay its own PendingIntent. Setting an
            // alarm with the same PendingIntent replaces the earlier alarm instead of adding
            // another.
            val pi = PendingIntent.getBroadcast(
                this, 5000 + i, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val triggerAt = SystemClock.elapsedRealtime() + delays[i]
            try {
                // ELAPSED_REALTIME_WAKEUP counts from boot including sleep and wakes the device.
                // The allow-while-idle variant can still fire in Doze.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAt,
                    pi
                )
            } catch (e: Exception) {
                // Fall back to an inexact alarm
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
            }
        }
        Log.d(TAG, "Watchdog alarms scheduled (1m, 2m, 3m)")
    }

    private fun cancelWatchdogAlarms() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The count 3 and the codes 5000+i must match scheduleWatchdogAlarms. Only an identical
        // PendingIntent (same action, component and request code) cancels its alarm.
        for (i in 0 until 3) {
            val intent = Intent(this, WatchdogReceiver::class.java).apply {
                action = WatchdogReceiver.ACTION_WATCHDOG
            }
            val pi = PendingIntent.getBroadcast(
                this, 5000 + i, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(pi)
        }
        Log.d(TAG, "Watchdog alarms cancelled")
    }

    private fun connectToServer() {
        // The old client is disconnected before it is replaced, so a repeated start leaves a
        // single connection.
        socketClient?.disconnect()
        socketClient = SocketClient(
            serverUrl,
            object : SocketClient.SocketListener {
                override fun onConnected() {
                    Log.d(TAG, "Connected to server, registering truck: $truckId")
                    // Runs on every (re)connect, so the server receives the truck fields as they
                    // are at that moment.
                    socketClient?.emit("truck_register", mapOf(
                        "id" to truckId,
                        "phone" to truckPhone,
                        "name" to truckName
                    ))
                    // This text stays until the next fix or disconnect replaces it, since every
                    // update rebuilds the whole notification.
                    updateNotification("Подключено к серверу ✓")
                }

                override fun onDisconnected() {
                    Log.d(TAG, "Disconnected from server")
                    updateNotification("Отключено от сервера ✗")
                }

                override fun onCallbackRequest(callbackId: String, clientPhone: String) {
                    Log.d(TAG, "Callback request: $clientPhone")
                    showCallbackNotification(callbackId, clientPhone)
                }

                override fun onNewOrder(orderId: String, from: String, to: String, car: String, price: Int) {
                    Log.d(TAG, "New order: $orderId from $from")
                    showOrderNotification(orderId, from, to, car, price)
                }

                override fun onError(error: String) {
                    Log.e(TAG, "Socket error: $error")
                }
            }
        )
        socketClient?.connect()
    }

    private fun startLocationUpdates() {
        // High accuracy every 15 s. Setting the minimum interval to the same value stops faster
        // fixes from arriving more often, and not waiting for an accurate fix lets the first
        // result come without delay.
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            LOCATION_INTERVAL_MS
        ).apply {
            setMinUpdateIntervalMillis(LOCATION_INTERVAL_MS)
            setWaitForAccurateLocation(false)
        }.build()

        // Any previous request is removed first, so a repeated start keeps only one.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        // Runs on locationThread, so the blocking geocoder call and the socket emit stay off the
        // main thread.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result without a last location is dropped: nothing is emitted and the
                // notification is not touched.
                val location = result.lastLocation ?: return
                val lat = location.latitude
                val lng = location.longitude

                // Reverse geocoding
                var address = "Определяется..."
                try {
                    @Suppress("DEPRECATION")
                    val addresses = geocoder?.getFromLocation(lat, lng, 1)
                    if (!addresses.isNullOrEmpty()) {
                        val addr = addresses[0]
                        val parts = mutableListOf<String>()
                        // Example: thoroughfare "Lenina", subThoroughfare "5", locality "Tver"
                        // gives "Lenina, 5, Tver". With no street parts, featureName takes their
                        // place. If everything is null, the joined string is blank and the first
                        // address line or a fixed fallback is used.
                        addr.thoroughfare?.let { parts.add(it) }
                        addr.subThoroughfare?.let { parts.add(it) }
                        if (parts.isEmpty()) {
                            addr.featureName?.let { parts.add(it) }
                        }
                        addr.locality?.let { parts.add(it) }

                        address = parts.joinToString(", ").ifBlank {
                            addr.getAddressLine(0) ?: "Неизвестно"
                        }
                    }
                } catch (e: Exception) {
                    // The fix is still sent below with the placeholder address.
                    Log.e(TAG, "Geocoder error: ${e.message}")
                }

                Log.d(TAG, "Location: $lat, $lng -> $address")

                // Sent through whichever client currently exists. If the socket is not connected,
                // what happens to the message depends on SocketClient.
                socketClient?.emit("location_update", mapOf(
                    "id" to truckId,
                    "lat" to lat,
                    "lng" to lng,
                    "address" to address,
                    "status" to currentStatus
                ))

                // Rebuilding the ongoing notification roughly every 15 s is why the channel and
                // builder are kept silent.
                updateNotification("📍 $address")
            }
        }

        try {
            // Updates go to locationThread's looper. The callback was assigned just above.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback!!,
                locationThread.looper
            )
        } catch (e: SecurityException) {
            // Without permission, the service stays in the foreground with only the socket and
            // watchdog active. A later start pass tries the request again.
            Log.e(TAG, "Location permission not granted: ${e.message}")
            updateNotification("❌ Нет разрешения на GPS")
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. On older versions the builders' priority settings take
        // their place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Служба эвакуатора",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "GPS отслеживание для службы эвакуации"
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

            // High importance channel for alerts
            val alertChannel = NotificationChannel(
                "evacuator_alerts",
                "Заявки и звонки",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Входящие заявки и запросы на перезвонок"
                enableVibration(true)
            }
            // The alert channel id must match the literal used by showCallbackNotification and
            // showOrderNotification.
            getSystemService(NotificationManager::class.java).createNotificationChannel(alertChannel)
        }
    }

    private fun createNotification(text: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 is for opening MainActivity and 1 is for the stop action, so the two
        // PendingIntents never overwrite each other.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, LocationService::class.java).apply {
            action = ACTION_STOP
        }
        // The stop button delivers ACTION_STOP back to onStartCommand.
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Ongoing keeps it from being swiped away, and silent keeps the frequent text updates from
        // making sound.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("🚗 Эвакуатор — На линии")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_delete, "Остановить", stopPendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun updateNotification(text: String) {
        // Reposting under NOTIFICATION_ID replaces the foreground notification in place.
        val notification = createNotification(text)
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun showCallbackNotification(callbackId: String, clientPhone: String) {
        // Opens the phone dialer with the client's number
        val callIntent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:$clientPhone")
        }
        // All dial intents share request code 100. Their tel: data differs, though, so each number
        // gets its own PendingIntent.
        val callPending = PendingIntent.getActivity(
            this, 100, callIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Tapping the notification opens the popup with the client's phone
        val popupIntent = Intent(this, CallbackActivity::class.java)
            .putExtra("client_phone", clientPhone)
            .putExtra("callback_id", callbackId)
        // Extras are not part of PendingIntent identity, so the per-callback request code keeps
        // each callback's phone and id. FLAG_UPDATE_CURRENT refreshes them when the same
        // callbackId arrives again.
        val popupPending = PendingIntent.getActivity(
            this, 2000 + callbackId.hashCode(), popupIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, "evacuator_alerts")
            .setContentTitle("📞 Клиент просит перезвонить")
            .setContentText(clientPhone)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentIntent(popupPending)
            .addAction(android.R.drawable.ic_menu_call, "Позвонить", callPending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL)
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Клиент оставил запрос на обратный звонок:\n$clientPhone\n\nНажмите «Позвонить» для набора номера."
            ))
            .build()

        // Uses the same id as the popup request code, so a repeated callbackId replaces its
        // earlier notification.
        getSystemService(NotificationManager::class.java)
            .notify(2000 + callbackId.hashCode(), notification)
    }

    private fun showOrderNotification(orderId: String, from: String, to: String, car: String, price: Int) {
        // This notification has no content intent or actions and only shows the order details.
        val notification = NotificationCompat.Builder(this, "evacuator_alerts")
            .setContentTitle("🆕 Новая заявка!")
            .setContentText("Откуда: $from")
            .setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL)
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Откуда: $from\nКуда: $to\nАвто: $car\nЦена: $price ₽"
            ))
            .build()

        // Notifications for the same orderId share an id and replace each other.
        getSystemService(NotificationManager::class.java)
            .notify(3000 + orderId.hashCode(), notification)
    }

    /**
     * Only changes the field. The new status goes out with the next location_update.
     */
    fun updateStatus(status: String) {
        currentStatus = status
    }

    /**
     * Returning null means clients cannot bind, so the service is controlled only through start
     * intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The stored preference is not changed here, so it keeps true when the service ends without
     * ACTION_STOP.
     */
    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        watchdogHandler.removeCallbacks(watchdogRunnable)
        // Updates are removed before the thread quits, so no new fixes are queued to a dead
        // looper.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        socketClient?.disconnect()
        // quitSafely lets messages that are already due finish, such as an in-flight geocode, then
        // stops the thread.
        locationThread.quitSafely()
        Log.d(TAG, "LocationService destroyed")
    }
}
