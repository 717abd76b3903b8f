/*
 * Keeps one Socket.IO session to the server and turns its text frames into typed listener calls.
 * connect() builds the websocket URL and opens the socket. handleMessage() answers the server's
 * open and ping frames, marks the session live on the connect ack and parses events. emit() sends
 * only after that ack. connect(), the OkHttp callbacks and the retry thread share the webSocket
 * field and the two volatile flags, and disconnect() raises isStopped so that no retry follows.
 */
package com.example.evakuator.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Wraps a raw OkHttp WebSocket and speaks the Engine.IO v4 / Socket.IO text framing by hand. All
 * listener callbacks run on OkHttp's or the retry thread, not the main thread, except the error
 * for a bad server URL, which connect() reports on its caller's thread.
 */
class SocketClient(
    private val serverUrl: String,
    private val listener: SocketListener
) {
    companion object {
        private const val TAG = "SocketClient"
        // Engine.IO / Socket.IO packet types
        private const val EIO_OPEN = "0"
        private const val EIO_CLOSE = "1"
        private const val EIO_PING = "2"
        private const val EIO_PONG = "3"
        private const val EIO_MESSAGE = "4"
        private const val SIO_CONNECT = "0"
        private const val SIO_EVENT = "2"
    }

    /**
     * The two event callbacks get "" or 0 for any field the payload lacks, and onDisconnected can
     * fire more than once for one lost session, since onFailure, onClosing and onClosed each call
     * it.
     */
    interface SocketListener {
        fun onConnected()
        fun onNewOrder(orderId: String, from: String, to: String, car: String, price: Int)
        fun onCallbackRequest(callbackId: String, clientPhone: String)
        fun onDisconnected()
        fun onError(error: String)
    }

    /**
     * A read timeout of 0 disables it, so a quiet socket is not dropped; OkHttp sends its own
     * websocket pings every 25 seconds, separate from the Engine.IO pings answered in
     * handleMessage.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * Replaced on each connect() and cleared by disconnect(); handleMessage() replies through this
     * field, so replies go to the latest socket.
     */
    private var webSocket: WebSocket? = null
    private val gson = Gson()
    /**
     * True only from the Socket.IO connect ack until the next failure, close or disconnect(), not
     * merely while the socket is open.
     */
    @Volatile private var isConnected = false
    @Volatile private var isStopped = false

    fun connect() {
        isStopped = false
        val wsUrl = serverUrl
            .replace("http://", "ws://")
            .replace("https://", "wss://") + "/socket.io/?EIO=4&transport=websocket"

        Log.d(TAG, "Connecting to: $wsUrl")

        val request = try {
            Request.Builder().url(wsUrl).build()
        } catch (e: IllegalArgumentException) {
            // A server address that is no URL, e.g. one without "http://", fails like a lost link
            Log.e(TAG, "Bad server URL: ${e.message}")
            listener.onError(e.message ?: "Bad server URL")
            listener.onDisconnected()
            return
        }

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "WebSocket opened")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleMessage(text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket failure: ${t.message}")
                isConnected = false
                listener.onError(t.message ?: "Connection failed")
                listener.onDisconnected()
                // Retry after 5 seconds, unless disconnect() was called meanwhile
                Thread {
                    Thread.sleep(5000)
                    if (!isConnected && !isStopped) {
                        Log.d(TAG, "Attempting reconnection...")
                        connect()
                    }
                }.start()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closing: $reason")
                isConnected = false
                listener.onDisconnected()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closed: $reason")
                isConnected = false
                listener.onDisconnected()
            }
        })
    }

    private fun handleMessage(text: String) {
        Log.d(TAG, "Received: $text")

        // Frames are matched by prefix except ping, which must be exactly "2"; a frame matching no
        // branch, such as an Engine.IO close, is ignored.
        when {
            // EIO Open
            text.startsWith(EIO_OPEN) -> {
                // The server sends its connect ack, which sets isConnected, only after this
                // Socket.IO connect ("40") answers the open frame.
                Log.d(TAG, "EIO Open received, sending SIO connect")
                // Send Socket.IO connect
                webSocket?.send("40")
            }

            // EIO Ping
            text == EIO_PING -> {
                webSocket?.send(EIO_PONG)
            }

            // SIO Connect ack
            text.startsWith("40") -> {
                isConnected = true
                Log.d(TAG, "Socket.IO connected!")
                listener.onConnected()
            }

            // SIO Event
            text.startsWith("42") -> {
                try {
                    // For 42["new_order",{"id":"7","price":1500}], dropping "42" leaves a JSON
                    // array whose first element names the event and whose second holds the
                    // payload.
                    val jsonStr = text.substring(2)
                    val arr = gson.fromJson(jsonStr, JsonArray::class.java)
                    val eventName = arr.get(0).asString

                    // Event names other than these two are skipped without a log entry.
                    when (eventName) {
                        "callback_request" -> {
                            val data = arr.get(1).asJsonObject
                            listener.onCallbackRequest(
                                callbackId = data.get("id")?.asString ?: "",
                                clientPhone = data.get("clientPhone")?.asString ?: ""
                            )
                        }
                        "new_order" -> {
                            val data = arr.get(1).asJsonObject
                            listener.onNewOrder(
                                orderId = data.get("id")?.asString ?: "",
                                from = data.get("from")?.asString ?: "",
                                to = data.get("to")?.asString ?: "",
                                car = data.get("car")?.asString ?: "",
                                price = data.get("price")?.asInt ?: 0
                            )
                        }
                    }
                } catch (e: Exception) {
                    // A malformed array, a missing payload or a value of the wrong type throws, so
                    // only that one event is logged and dropped.
                    Log.e(TAG, "Error parsing event: ${e.message}")
                }
            }
        }
    }

    fun emit(event: String, data: Any) {
        // Events sent before the connect ack or after a drop are discarded, not queued.
        if (!isConnected) {
            Log.w(TAG, "Not connected, cannot emit: $event")
            return
        }
        val json = gson.toJson(data)
        // emit("location", mapOf("lat" to 1.5)) produces 42["location",{"lat":1.5}]; the event
        // name is inserted as given.
        val msg = "42[\"$event\",$json]"
        Log.d(TAG, "Sending: $msg")
        webSocket?.send(msg)
    }

    fun disconnect() {
        // Set first so a pending retry thread gives up instead of reconnecting.
        isStopped = true
        isConnected = false
        // 1000 is the WebSocket normal-closure code; the close callbacks may still report
        // onDisconnected afterward.
        webSocket?.close(1000, "Client disconnect")
        webSocket = null
    }

    fun isConnected(): Boolean = isConnected
}
