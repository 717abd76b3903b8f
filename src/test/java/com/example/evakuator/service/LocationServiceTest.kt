/*
 * Tests LocationService against a local dispatch server that leaves the connect request unanswered
 * until a test calls acknowledge, so each test controls when the link is up. Services are built
 * with Robolectric and started by calling onStartCommand directly. Notifications, location,
 * geocoding and alarms are read and driven through their shadows. A null from server.nextFrame
 * after its wait shows that nothing was sent.
 */
package com.example.evakuator.service

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.example.evakuator.CallbackActivity
import com.example.evakuator.TestDispatchServer
import com.example.evakuator.waitUntil
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Each test instance gets a fresh server with one upgrade queued; a test that expects a second
     * connection queues another.
     */
    private val server = TestDispatchServer(ack = false).accept()
    private var service: LocationService? = null

    @After
    fun tearDown() {
        service?.onDestroy()
        server.close()
    }

    /** Starts the service [starts] times with the intent that MainActivity sends, each time waiting for its connect request. */
    private fun startOnDuty(starts: Int = 1): LocationService {
        val intent = Intent(app, LocationService::class.java).setAction(LocationService.ACTION_START)
            .putExtra("truck_id", "truck-456789")
            .putExtra("truck_name", "Эвакуатор 7")
            .putExtra("truck_phone", "+7 (912) 345-67-89")
            .putExtra("server_url", server.url)
            .putExtra("truck_status", "free")
        // Only create runs through the controller. onStartCommand is called directly so its return
        // value can be checked, with start ids 1, 2 and so on.
        val service = Robolectric.buildService(LocationService::class.java, intent).create().get().also { this.service = it }
        repeat(starts) {
            // Each start asks to be redelivered, so a restart after the process dies keeps truck and server
            assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(intent, 0, it + 1))
            // Every start, including the repeated one, opens a link that sends its own connect
            // request.
            assertEquals("40", server.nextFrame())
        }
        return service
    }

    /** Accepts the connect request and returns what the service sends first. */
    private fun acknowledge(): String? {
        server.send("""40{"sid":"c1"}""")
        return server.nextFrame()
    }

    /** Puts the truck on duty, sends it [frame] and returns the notification it posts as [id]. */
    private fun alertOnDuty(frame: String, id: Int): Notification {
        startOnDuty()
        acknowledge()
        server.send(frame)
        waitUntil { notifications.getNotification(id) != null }
        return notifications.getNotification(id)
    }

    private fun text(id: Int): String? = notifications.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun bigText(id: Int) = notifications.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()

    private fun report(lat: Double, lng: Double, vararg addresses: Address): String? {
        // The geocoder is the service's private field, reached by reflection. Its shadow answers
        // the next lookup with these addresses, or with none.
        shadowOf(ReflectionHelpers.getField<Geocoder>(service, "geocoder")).setFromLocation(addresses.toList())
        // The request asks for a fix every 15 seconds at most
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The main looper is left still: fixes are handled on the service's own thread
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        return server.nextFrame(2)
    }

    private fun address(street: String? = null, house: String? = null, feature: String? = null, city: String? = null, line: String? = null) =
        Address(Locale("ru", "RU")).apply {
            // Only the given parts are set; a missing part stays null, and that drives the address
            // fallbacks.
            thoroughfare = street; subThoroughfare = house; featureName = feature; locality = city
            line?.let { setAddressLine(0, it) }
        }

    @Test
    fun linkRegistersTruckAndShowsItsState() {
        startOnDuty()
        // The first frame after the ack registers the truck with its id, phone and name.
        // Foreground notification 1001 then shows that the link is up.
        assertEquals("42[\"truck_register\",{\"id\":\"truck-456789\",\"phone\":\"+7 (912) 345-67-89\",\"name\":\"Эвакуатор 7\"}]", acknowledge())
        waitUntil { text(1001) == "Подключено к серверу ✓" }
    }

    @Test
    fun newOrderBecomesAnAlert() {
        // Order alerts use 3000 plus the order id's hashCode as the notification id; for "o1" that
        // is 3000 + 3490 = 6490.
        val id = 3000 + "o1".hashCode()
        val order = alertOnDuty("42[\"new_order\",{\"id\":\"o1\",\"from\":\"Тверская, 1\",\"to\":\"Арбат, 5\",\"car\":\"Kia Rio\",\"price\":3500}]", id)
        assertEquals("Откуда: Тверская, 1\nКуда: Арбат, 5\nАвто: Kia Rio\nЦена: 3500 ₽", bigText(id))
        assertEquals("evacuator_alerts", order.channelId)
    }

    @Test
    fun callbackRequestOpensPopupAndDials() {
        // Callback alerts use 2000 plus the callback id's hashCode, here 2000 + 3124 = 5124.
        // Tapping the notification opens the popup, and its only action dials the client.
        val id = 2000 + "c7".hashCode()
        val notification = alertOnDuty("42[\"callback_request\",{\"id\":\"c7\",\"clientPhone\":\"+79001234567\"}]", id)
        assertEquals("+79001234567", text(id))
        val popup = shadowOf(notification.contentIntent).savedIntent
        assertEquals(CallbackActivity::class.java.name, popup.component?.className)
        assertEquals("+79001234567", popup.getStringExtra("client_phone"))
        val call = notification.actions.single()
        assertEquals("Позвонить", call.title)
        assertEquals("tel:+79001234567", shadowOf(call.actionIntent).savedIntent.dataString)
    }

    @Test
    fun fixIsReportedWithAddressAndStatus() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = startOnDuty()
        acknowledge()
        val moscow = address(street = "Тверская улица", house = "1", city = "Москва")
        // The address joins street, house and city with commas. The status is the one the service
        // started with until updateStatus changes it for the next fix.
        assertEquals(
            "42[\"location_update\",{\"id\":\"truck-456789\",\"lat\":55.7558,\"lng\":37.6173,\"address\":\"Тверская улица, 1, Москва\",\"status\":\"free\"}]",
            report(55.7558, 37.6173, moscow)
        )
        waitUntil { text(1001) == "📍 Тверская улица, 1, Москва" }
        service.updateStatus("busy")
        assertEquals(true, report(55.76, 37.62, moscow)?.endsWith("\"status\":\"busy\"}]"))
    }

    @Test
    fun repeatedStartReportsEachFixOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A second upgrade is queued for the link that the repeated start opens. After two starts,
        // one fix must still yield exactly one location_update, with nothing more within a second.
        server.accept()
        startOnDuty(starts = 2)
        acknowledge()
        assertEquals(true, report(1.0, 2.0)?.startsWith("42[\"location_update\""))
        assertNull(server.nextFrame(1))
    }

    @Test
    fun addressFallsBackToFeatureThenAddressLineThenPlaceholder() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        startOnDuty()
        acknowledge()
        // Traced cases: no street or house gives feature and city; a house without a street gives
        // house and city, dropping the feature; only an address line gives that line; no address
        // at all gives the placeholder.
        assertEquals(true, report(1.0, 2.0, address(feature = "ТЦ Европейский", city = "Москва"))?.contains("\"address\":\"ТЦ Европейский, Москва\""))
        assertEquals(true, report(1.0, 2.0, address(house = "5", feature = "ТЦ", city = "Москва"))?.contains("\"address\":\"5, Москва\""))
        assertEquals(true, report(1.0, 2.0, address(line = "Москва, Россия"))?.contains("\"address\":\"Москва, Россия\""))
        assertEquals(true, report(1.0, 2.0)?.contains("\"address\":\"Определяется...\""))
    }

    @Test
    fun withoutLocationPermissionNothingIsReported() {
        startOnDuty()
        // Without fine location permission, the foreground notification says so at start, and a
        // later fix sends no frame even after the ack.
        assertEquals("❌ Нет разрешения на GPS", text(1001))
        acknowledge()
        assertNull(report(55.7558, 37.6173, address(street = "Тверская улица", house = "1", city = "Москва")))
    }

    @Test
    fun watchdogAlarmsAreRenewedWhileOnDutyAndCancelledOnStop() {
        val service = startOnDuty()
        val prefs = app.getSharedPreferences("evacuator_prefs", Context.MODE_PRIVATE)
        // The receiver needs a name and a phone to restart the truck. The running flag it also
        // needs is not written here, so the start must have set it.
        prefs.edit()
            .putString("truck_name", "Эвакуатор 7").putString("truck_phone", "+7 (912) 345-67-89").commit()
        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Three alarms are armed at 60, 120 and 180 seconds after start. Thirty seconds later all
        // three lie at least 90 seconds from the first arming, 90, 150 and 210, so each was
        // re-armed from the later time.
        val armedAt = SystemClock.elapsedRealtime()
        assertEquals(listOf(60_000L, 120_000L, 180_000L), alarmManager.scheduledAlarms.map { it.triggerAtMs - armedAt }.sorted())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(3, alarmManager.scheduledAlarms.count { it.triggerAtMs - armedAt >= 90_000L })
        // A fired alarm reaches WatchdogReceiver, which starts the service again
        alarmManager.scheduledAlarms.first().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LocationService.ACTION_START, shadowOf(app).nextStartedService.action)

        // Stop must cancel every alarm, clear the running flag and make the service stop itself.
        service.onStartCommand(Intent(app, LocationService::class.java).setAction(LocationService.ACTION_STOP), 0, 2)
        assertEquals(emptyList<Any>(), alarmManager.scheduledAlarms)
        assertEquals(false, prefs.getBoolean("service_running", true))
        assertEquals(true, shadowOf(service).isStoppedBySelf)
    }
}
