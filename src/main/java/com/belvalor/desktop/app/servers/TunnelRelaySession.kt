/*
 * Runs one side of a room's UDP tunnel, carrying local Minecraft LAN datagrams over a WebSocket as
 * binary frames and exchanging JSON control messages as text. start launches a reconnecting
 * connect loop and a 1.5-second heartbeat loop on an IO scope. Local packets leave through
 * sendFrame, which is handed to LanUdpBridge as its sender, and incoming binary frames go back
 * into the bridge. On the host, a local LAN probe feeds onLanPacket, which records when Minecraft
 * was last heard and what world it advertises. The volatile fields are shared by OkHttp listener
 * threads, both loops and the probe, and setting closed stops all of them from acting.
 */
package com.belvalor.desktop.app.servers

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvalor.desktop.net.AuthApiClient
import com.belvalor.shared.multiplayer.lan.LanUdpBridge
import com.belvalor.shared.multiplayer.lan.wire.MinecraftLocalLanProbe
import com.belvalor.shared.multiplayer.lan.wire.TunnelDiagnostics
import com.belvalor.shared.multiplayer.lan.wire.TunnelNetherNetDiscovery
import com.belvalor.shared.multiplayer.lan.wire.TunnelRakNetDiscovery
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** UDP tunnel client: relays Minecraft LAN traffic over a WebSocket. */
internal class TunnelRelaySession(
    private val apiClient: AuthApiClient,
    private val roomId: String,
    private val isHost: Boolean,
    ourIp: String,
    remoteIp: String,
    targetPort: Int,
    private val onStatus: (LanStatus) -> Unit,
    private val onRoomClosed: () -> Unit,
) : Closeable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Built from the API client's own client. The 15-second ping keeps an idle tunnel alive, and a
     * read timeout of 0 stops a quiet link from being dropped.
     */
    private val httpClient =
        apiClient.rawClient
            .newBuilder().pingInterval(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS).build()

    /**
     * Set once, by close. The loops, the listener callbacks and the probe's keep-running lambda
     * all read it.
     */
    @Volatile private var closed = false

    /**
     * Holds the current socket only while it is open. Callbacks compare against it so that frames
     * from an older socket are dropped after a reconnect.
     */
    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var connected = false
    /**
     * A value of 0 means no LAN packet has been seen yet, and isMinecraftReady treats that as not
     * ready.
     */
    @Volatile private var lastProbeNanos = 0L
    @Volatile private var worldName = ""
    @Volatile private var minecraftVersion = ""
    @Volatile private var maxPlayers = 20
    @Volatile private var guestCount = 0
    private val packetsUp = AtomicLong()
    private val lanBridge =
        LanUdpBridge(
            isHost,
            ourIp,
            remoteIp,
            targetPort,
            ::sendFrame,
            TunnelDiagnostics::log,
        )
    private val packetsDown = AtomicLong()
    /**
     * Only the host probes the local LAN. On a guest this is null, so the ?. calls do nothing.
     */
    private val lanProbe =
        if (isHost) MinecraftLocalLanProbe({ !closed }, ::onLanPacket) else null

    fun start() {
        TunnelDiagnostics.clear(if (isHost) "host $roomId" else "guest $roomId")
        lanProbe?.start()
        scope.launch { connectLoop() }
        scope.launch { heartbeatLoop() }
    }

    /**
     * Each pass opens one socket and suspends until end completes. A result of true means the room
     * is gone and the loop exits; false means it retries after a backoff.
     */
    private suspend fun CoroutineScope.connectLoop() {
        var attempts = 0
        while (isActive && !closed) {
            // Completed by whichever callback ends the connection first. A CompletableDeferred
            // keeps only its first value, so later completions are ignored.
            val end = CompletableDeferred<Boolean>()
            val role = if (isHost) "host" else "guest"
            try {
                val request =
                    apiClient.buildWebSocketRequest("api/v1/worlds/ws/tunnel?roomId=$roomId&role=$role&transport=udp-proxy-v2")
                if (closed || !isActive) return
                // Kept so the socket can be cancelled after await, whichever callback ended it.
                lateinit var ws: WebSocket
                ws =
                    httpClient.newWebSocket(
                        request,
                        object : WebSocketListener() {
                            override fun onOpen(
                                webSocket: WebSocket,
                                response: Response,
                            ) {
                                // If close ran while the connection was still opening, the socket
                                // is dropped before it is ever published.
                                if (closed) {
                                    webSocket.cancel()
                                    return
                                }
                                this@TunnelRelaySession.webSocket = webSocket
                                connected = true
                                // Resetting the counter makes the next reconnect wait one second
                                // again.
                                attempts = 0
                                TunnelDiagnostics.log("UDP relay connected role=$role (PC)")
                                notifyState()
                            }

                            override fun onMessage(
                                webSocket: WebSocket,
                                bytes: ByteString,
                            ) {
                                if (closed || this@TunnelRelaySession.webSocket !== webSocket) return
                                packetsDown.incrementAndGet()
                                lanBridge.remoteFrame(bytes.toByteArray())
                            }

                            override fun onMessage(
                                webSocket: WebSocket,
                                text: String,
                            ) {
                                if (closed || this@TunnelRelaySession.webSocket !== webSocket) return
                                // Malformed JSON, or text that is not an object, is only logged.
                                // For guestCount, "count" is tried first, then "guestCount", and
                                // if both are missing the old value is kept.
                                runCatching {
                                    val obj = JsonParser.parseString(text).asJsonObject
                                    when (getString(obj, "type")) {
                                        "minecraft_port" -> getInt(obj, "port")?.let(lanBridge::remotePort)
                                        "minecraft_waiting", "host_reconnecting" -> lanBridge.unavailable()
                                        "guest_count", "tunnel_ready" ->
                                            guestCount =
                                                getInt(obj, "count") ?: getInt(obj, "guestCount") ?: guestCount
                                        "session_closed" -> end.complete(true)
                                    }
                                }.onFailure { TunnelDiagnostics.log("Invalid relay control: ${it.javaClass.simpleName}") }
                            }

                            override fun onFailure(
                                webSocket: WebSocket,
                                t: Throwable,
                                response: Response?,
                            ) {
                                TunnelDiagnostics.log("Relay failure: ${t.javaClass.simpleName} HTTP=${response?.code}")
                                // Only responses of 401, 403, 404 or 409 are fatal. A network
                                // failure has no response, its code is null and not in the list,
                                // so the loop retries.
                                end.complete(FATAL_HTTP_CODES.contains(response?.code))
                            }

                            override fun onClosed(
                                webSocket: WebSocket,
                                code: Int,
                                reason: String,
                            ) {
                                end.complete(false)
                            }

                            override fun onClosing(
                                webSocket: WebSocket,
                                code: Int,
                                reason: String,
                            ) {
                                // Echoes the close back to the server. Close code 1008 is treated
                                // as fatal, and any other code leads to a reconnect.
                                webSocket.close(code, reason)
                                end.complete(code == 1008)
                            }
                        },
                    )
                val fatal = end.await()
                // The connection is torn down in full before the next attempt, so the bridge stops
                // using it and status listeners see that it is disconnected.
                ws.cancel()
                connected = false
                webSocket = null
                lanBridge.unavailable()
                notifyState()
                if (fatal) {
                    // onRoomClosed is not raised when the session was closed locally.
                    if (!closed) onRoomClosed()
                    return
                }
            } catch (error: CancellationException) {
                // Rethrown so that scope.cancel really stops the loop instead of being logged as a
                // connect failure.
                throw error
            } catch (error: Exception) {
                TunnelDiagnostics.log("Relay connect failed: ${error.javaClass.simpleName}")
            }
            // The backoff doubles with each attempt: 0 waits 1s, 1 waits 2s, 2 waits 4s, and 3 or
            // more wait 8s. Because the shift is capped at 3, the 10-second cap is never reached.
            delay((1_000L * (1L shl attempts.coerceAtMost(3))).coerceAtMost(10_000))
            attempts++
        }
    }

    private suspend fun CoroutineScope.heartbeatLoop() {
        var heartbeatTicks = 0
        while (isActive && !closed) {
            if (connected) {
                lanBridge.tick()
                // The counter runs only while connected and the post-increment is tested, so a
                // heartbeat goes out on ticks 0, 5, 10 and so on. That is every 7.5 seconds.
                if (isHost && heartbeatTicks++ % 5 == 0) {
                    webSocket?.send(
                        JsonObject().apply {
                            addProperty("type", "host_heartbeat")
                            addProperty("minecraftReady", isMinecraftReady())
                            addProperty("minecraftPort", lanBridge.port())
                            // Trimmed and cut to 32 characters. Names of up to 32 characters are
                            // sent unchanged.
                            addProperty("worldName", worldName.trim().take(32))
                            addProperty("minecraftVersion", minecraftVersion)
                            addProperty("maxPlayers", maxPlayers)
                            addProperty("packetsUp", packetsUp.get())
                            addProperty("packetsDown", packetsDown.get())
                        }.toString(),
                    )
                }
                notifyState()
            }
            delay(1_500)
        }
    }

    /**
     * True on the host when a LAN packet arrived within the last 12 seconds. For example, a packet
     * 11 seconds ago counts as ready, but one 13 seconds ago does not.
     */
    private fun isMinecraftReady() =
        isHost &&
            lastProbeNanos != 0L &&
            System.nanoTime() - lastProbeNanos < 12_000_000_000L

    private fun notifyState() {
        onStatus(
            LanStatus(
                connected,
                isMinecraftReady(),
                guestCount,
                worldName,
                minecraftVersion,
                lanBridge.port(),
                packetsUp.get(),
                packetsDown.get(),
            ),
        )
    }

    /**
     * Returns false when there is no socket. A socket that is marked disconnected, or that has
     * more than 1 MiB queued, is cancelled instead of filled further. A failed send is also
     * cancelled, which ends that connection so the connect loop starts a new one.
     */
    fun sendFrame(frame: ByteArray): Boolean {
        val ws = webSocket ?: return false
        if (!connected || ws.queueSize() > 1_048_576L) {
            ws.cancel()
            return false
        }
        return ws.send(frame.toByteString()).also {
            if (it) packetsUp.incrementAndGet() else ws.cancel()
        }
    }

    /**
     * closed is set first so that callbacks and loops stop before anything is torn down. On the
     * host, host_stop is queued ahead of the normal close frame.
     */
    override fun close() {
        if (closed) return
        closed = true
        lanProbe?.stop()
        scope.cancel()
        lanBridge.close()
        if (isHost) webSocket?.send("""{"type":"host_stop"}""")
        webSocket?.close(NORMAL, "session stopped")
        webSocket = null
    }

    /**
     * Each packet is forwarded to the bridge first, then its time is recorded. A RakNet
     * advertisement supplies the name, version and player limit, while a NetherNet packet can only
     * replace the world name.
     */
    private fun onLanPacket(
        payload: ByteArray,
        port: Int,
        source: InetAddress,
    ) {
        lanBridge.localWorld(payload, port, source)
        lastProbeNanos = System.nanoTime()
        TunnelRakNetDiscovery.parseAdvertisement(payload, payload.size)?.let {
            worldName = it.name
            minecraftVersion = it.version
            maxPlayers = it.maxPlayers
        }
        TunnelNetherNetDiscovery.parse(payload, payload.size)?.let {
            TunnelNetherNetDiscovery.levelName(it)?.let { name -> worldName = name }
        }
    }

    private companion object {
        const val NORMAL = 1000
        /**
         * HTTP codes after which the connect loop gives up and reports the room as closed.
         */
        val FATAL_HTTP_CODES = listOf(401, 403, 404, 409)

        /**
         * Returns null when the key is missing or its value is an object, an array or JSON null.
         */
        fun getString(obj: JsonObject, key: String): String? = (obj.get(key)?.takeIf { it.isJsonPrimitive })?.asString

        /**
         * Also returns null when the primitive cannot be read as an Int, for example a non-numeric
         * string.
         */
        fun getInt(obj: JsonObject, key: String): Int? = (obj.get(key)?.takeIf { it.isJsonPrimitive })?.runCatching { asInt }?.getOrNull()
    }
}
