package com.belvalor.desktop.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * OkHttp-backed WebSocket transport. Connects to `/api/v1/ws`, pushes
 * `{ "type": "ping" }` every [pingIntervalMs], reconnects with exponential backoff
 * from [initialBackoffMs] up to [maxBackoffMs], parses incoming messages into
 * [NetEvent]s with contact-name masking applied, and publishes them into [events].
 */
class WebSocketManager(
    apiClient: AuthApiClient,
    scope: CoroutineScope,
    initialBackoffMs: Long = 2_000L,
    maxBackoffMs: Long = 30_000L,
    pingIntervalMs: Long = 15_000L,
) {
    /**
     * With no subscribers, emitted events are not replayed to later collectors.
     */
    private val mutableEvents = MutableSharedFlow<NetEvent>(extraBufferCapacity = 512)
    private val mutableConnected = MutableStateFlow(false)

    /** Parsed, name-masked real-time events from the server. */
    val events: SharedFlow<NetEvent> = mutableEvents.asSharedFlow()

    /** Whether the WebSocket is currently connected. */
    val connected: StateFlow<Boolean> = mutableConnected.asStateFlow()

    private val socket = ReconnectingWebSocket(
        api = apiClient,
        scope = scope,
        path = "api/v1/ws",
        initialBackoffMs = initialBackoffMs,
        maxBackoffMs = maxBackoffMs,
        pingIntervalMs = pingIntervalMs,
        onRetry = { mutableConnected.value = false },
        onMessage = { text ->
            val event = EventParser.parse(text)
            if (event != null) {
                // Only the parsed Connected event sets connected true; the retry callback resets it
                // to false when a connection ends.
                if (event == NetEvent.Connected) mutableConnected.value = true
                // tryEmit never suspends inside the socket callback; if the 512-slot buffer is
                // full because collectors lag, the event is dropped.
                mutableEvents.tryEmit(event)
            }
        },
    )

    /** Begin connecting (idempotent). */
    fun start() = socket.start()

    /** Stop the reconnect loop and disconnect. */
    fun stop() {
        socket.stop()
        mutableConnected.value = false
    }

    /**
     * Example: 2000 -> 4000 -> 8000 -> 16000 -> 30000, then stays at 30000.
     */
    companion object {
        /** Backoff doubles up to the max. */
        fun nextBackoff(currentMs: Long, maxMs: Long): Long = (currentMs * 2).coerceAtMost(maxMs)
    }
}
