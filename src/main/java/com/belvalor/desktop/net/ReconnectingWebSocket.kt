package com.belvalor.desktop.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Drives a single WebSocket connection with automatic reconnect and app-level
 * keepalive. Opens an OkHttp WebSocket via the [AuthApiClient]'s client for
 * [path], then:
 *  - sends `{ "type": "ping" }` every [pingIntervalMs] while the connection is open
 *  - forwards each received text message through [onMessage]
 *  - on failure/close, waits with exponential backoff
 *    (starting at [initialBackoffMs], doubling up to [maxBackoffMs]) and reconnects
 *
 * The loop runs on [scope]; call [stop] to tear it down.
 */
internal class ReconnectingWebSocket(
    private val api: AuthApiClient,
    private val scope: CoroutineScope,
    private val path: String,
    private val initialBackoffMs: Long = 2_000L,
    private val maxBackoffMs: Long = 30_000L,
    private val pingIntervalMs: Long = 15_000L,
    private val onRetry: () -> Unit = {},
    private val onMessage: (String) -> Unit,
) {

    private var job: Job? = null

    fun start() {
        // Second call while the loop is running is a no-op.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) {
            var backoff = initialBackoffMs
            while (isActive) {
                // Any exception while connecting counts as a connection that never received a
                // message, so the loop backs off instead of dying.
                val connected = runCatching { connect() }.getOrDefault(false)
                // Runs after every attempt, successful or not, so observers see the link as down
                // during the wait.
                onRetry()
                // Only a connection that received at least one message resets the backoff;
                // repeated silent failures keep doubling it.
                if (connected) backoff = initialBackoffMs
                delay(backoff)
                backoff = WebSocketManager.nextBackoff(backoff, maxBackoffMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Opens a single connection and suspends until it closes or fails, returning
     * whether any message was received (i.e. it actually connected). Sends
     * app-level `{ "type": "ping" }` every [pingIntervalMs] via an inner job.
     */
    private suspend fun connect(): Boolean {
        val request = api.buildWebSocketRequest(path)
        var received = false
        var pingJob: Job? = null
        try {
            suspendCancellableCoroutine<Unit> { cont ->
                val webSocket = api.rawClient.newWebSocket(
                    request,
                    object : WebSocketListener() {
                        override fun onMessage(webSocket: WebSocket, text: String) {
                            // Written on OkHttp's listener thread and read after resumption; a
                            // message counts as proof the socket really connected.
                            received = true
                            this@ReconnectingWebSocket.onMessage(ContactNames.maskContactNames(text))
                        }

                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            // Replies to the server's close with a normal close code so the
                            // handshake completes.
                            webSocket.close(1000, null)
                            // Several callbacks can fire for one connection, so each checks
                            // isActive to resume at most once.
                            if (cont.isActive) cont.resume(Unit)
                        }

                        override fun onFailure(
                            webSocket: WebSocket,
                            t: Throwable,
                            response: Response?,
                        ) {
                            if (cont.isActive) cont.resume(Unit)
                        }

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            if (cont.isActive) cont.resume(Unit)
                        }
                    },
                )

                // App-level keepalive: a sibling job pings on a fixed interval for
                // as long as this connection is open.
                pingJob = scope.launch(Dispatchers.IO) {
                    while (isActive) {
                        // The first ping is sent immediately, possibly before the handshake
                        // completes; OkHttp queues it.
                        webSocket.send("""{"type":"ping"}""")
                        delay(pingIntervalMs)
                    }
                }

                // Cancelling via stop closes the socket so OkHttp releases it.
                cont.invokeOnCancellation { webSocket.close(1000, "closed") }
            }
        } finally {
            // Runs on normal close, failure and cancellation alike, so no ping loop outlives its
            // socket.
            pingJob?.cancel()
        }
        return received
    }
}
