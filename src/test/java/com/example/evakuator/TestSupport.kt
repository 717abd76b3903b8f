package com.example.evakuator

import android.content.Intent
import com.example.evakuator.service.LocationService
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals

/**
 * A dispatch server inside the test: it speaks the Engine.IO 4 / Socket.IO frames that a
 * Socket.IO server sends (open, connect ack, events) and keeps each other frame the app sends.
 * With [ack] false it leaves the app's connect request "40" unanswered, among the frames.
 */
class TestDispatchServer(private val ack: Boolean = true) : Closeable {
    private val server = MockWebServer()
    private val frames = LinkedBlockingQueue<String>()
    @Volatile private var socket: WebSocket? = null
    private val closed = CountDownLatch(1)

    init {
        // Port 0 takes any free port, bound to the loopback address only.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /**
     * This must stay below init: initialisers run in text order, so the port read here belongs to
     * the server started above.
     */
    val url = "http://127.0.0.1:${server.port}"

    /** Queues the next HTTP answer: a failure, or the upgrade to the Socket.IO link. */
    fun accept(fail: Boolean = false): TestDispatchServer = apply {
        // Each call queues one answer for the next connection, in order. accept(fail =
        // true).accept() gives the first attempt a 503 and the retry the upgrade.
        server.enqueue(if (fail) MockResponse().setResponseCode(503) else MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket = webSocket
                // Engine.IO open packet: type 0, a session id, no transport upgrades, and ping
                // interval and timeout in milliseconds.
                webSocket.send("""0{"sid":"s1","upgrades":[],"pingInterval":25000,"pingTimeout":20000}""")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // "40" is the Socket.IO connect request. When acknowledged it is not queued, so
                // nextFrame returns only later frames.
                if (text == "40" && ack) webSocket.send("""40{"sid":"c1"}""") else frames.add(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoing the close completes the close handshake, which fires onClosed and
                // releases close().
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed.countDown()
        }))
    }

    fun send(frame: String) {
        // Throws until the app has opened its link.
        socket!!.send(frame)
    }

    /**
     * Returns null on timeout; tests use that to show nothing was sent.
     */
    fun nextFrame(seconds: Long = 10): String? = frames.poll(seconds, TimeUnit.SECONDS)

    /** Shuts down once the app has closed its link, so that the app sees no failure to retry on. */
    override fun close() {
        // Waits only if a link was opened; a server that never upgraded has nothing to close.
        if (socket != null) closed.await(5, TimeUnit.SECONDS)
        server.shutdown()
    }
}

/** Waits up to ten seconds for what another thread does. */
fun waitUntil(condition: () -> Boolean) {
    // Polls every 20 ms against a wall-clock deadline. check throws IllegalStateException("timed
    // out") once the deadline passes.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The intent that puts truck "Эвакуатор 7", phone +7 (912) 345-67-89, on duty as busy. */
fun assertStartsTruckOnDuty(intent: Intent) {
    assertEquals(LocationService::class.java.name, intent.component?.className)
    assertEquals(LocationService.ACTION_START, intent.action)
    // For phone +7 (912) 345-67-89 the id is truck-456789, matching the phone's last six digits.
    assertEquals("truck-456789", intent.getStringExtra("truck_id"))
    assertEquals("Эвакуатор 7", intent.getStringExtra("truck_name"))
    assertEquals("+7 (912) 345-67-89", intent.getStringExtra("truck_phone"))
    assertEquals("http://127.0.0.1:3000", intent.getStringExtra("server_url"))
    assertEquals("busy", intent.getStringExtra("truck_status"))
}
