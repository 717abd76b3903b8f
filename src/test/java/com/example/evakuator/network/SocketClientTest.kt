/*
 * Runs SocketClient against TestDispatchServer and records every listener callback as a string, so
 * each test can compare the exact sequence of events. Callbacks arrive on the client's threads, so
 * tests poll with waitUntil before asserting.
 */
package com.example.evakuator.network

import com.example.evakuator.TestDispatchServer
import com.example.evakuator.waitUntil
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocketClientTest {
    /**
     * Synchronized because callbacks add entries from other threads while the test thread reads.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private var client: SocketClient? = null
    private var server: TestDispatchServer? = null

    private val listener = object : SocketClient.SocketListener {
        override fun onConnected() { events.add("connected") }
        override fun onNewOrder(orderId: String, from: String, to: String, car: String, price: Int) {
            events.add("order $orderId $from $to $car $price")
        }
        override fun onCallbackRequest(callbackId: String, clientPhone: String) { events.add("callback $callbackId $clientPhone") }
        override fun onDisconnected() { events.add("disconnected") }
        override fun onError(error: String) { events.add("error") }
    }

    private fun connect(server: TestDispatchServer): SocketClient {
        this.server = server
        return SocketClient(server.url, listener).also { client = it; it.connect() }
    }

    @After
    fun tearDown() {
        client?.disconnect()
        server?.close()
    }

    @Test
    fun pingIsAnsweredAndBadEventDoesNotBreakTheLink() {
        val server = TestDispatchServer().accept()
        connect(server)
        waitUntil { "connected" in events }
        // An Engine.IO ping "2" must be answered with a pong "3". The malformed event after it
        // must raise no callback, not even onError, and must not block the valid order behind it.
        server.send("2")
        assertEquals("3", server.nextFrame())
        server.send("42[\"new_order\",{not json")
        server.send("42[\"new_order\",{\"id\":\"7\",\"from\":\"A\",\"to\":\"B\",\"car\":\"Lada\",\"price\":5000}]")
        waitUntil { "order 7 A B Lada 5000" in events }
        assertEquals(listOf("connected", "order 7 A B Lada 5000"), events.toList())
    }

    @Test
    fun emitBeforeConnectAckIsDropped() {
        val server = TestDispatchServer(ack = false).accept()
        val client = connect(server)
        assertEquals("40", server.nextFrame())
        // This event is sent while the server withholds the connect ack, so it must be dropped
        // rather than queued, and the first frame after the ack is the late one.
        client.emit("location_update", mapOf("id" to "early"))
        server.send("40{\"sid\":\"c1\"}")
        waitUntil { client.isConnected() }
        client.emit("location_update", mapOf("id" to "late"))
        assertEquals("42[\"location_update\",{\"id\":\"late\"}]", server.nextFrame())
    }

    @Test
    fun failedConnectionIsRetried() {
        val server = TestDispatchServer().accept(fail = true).accept()
        connect(server)
        waitUntil { "connected" in events }
        // The first HTTP answer is a 503, reported as an error and a disconnect. The client then
        // retries on its own and connects through the second queued answer.
        assertEquals(listOf("error", "disconnected", "connected"), events.toList())
    }

    @Test
    fun disconnectCancelsThePendingRetry() {
        val server = TestDispatchServer().accept(fail = true).accept()
        val client = connect(server)
        waitUntil { "disconnected" in events }
        client.disconnect()
        // Six seconds pass with the queued upgrade still waiting, and any retry after disconnect
        // would add events.
        Thread.sleep(6000)
        assertEquals(listOf("error", "disconnected"), events.toList())
    }

    @Test
    fun serverAddressWithoutSchemeIsReportedAsLostLink() {
        // There is no waitUntil here: for an address without a scheme, the failure is reported
        // before connect returns.
        SocketClient("127.0.0.1:3000", listener).connect()
        assertEquals(listOf("error", "disconnected"), events.toList())
    }
}
