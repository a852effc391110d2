/*
 * Carries local Minecraft Java LAN TCP connections over a relay WebSocket, in either a host or a
 * guest role. A host listens for LAN multicast announcements from its own machine to learn the
 * game port, then opens a loopback socket to that port for each connect frame the relay forwards.
 * A guest binds a local server socket, announces it on the multicast group, and sends a connect
 * frame for each local connection it accepts. Both roles share binary frames keyed by connection
 * id, with one Peer per id that pipes data both ways. start must run before anything flows, and
 * close stops every loop.
 */
package com.belvalor.desktop.app.servers

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvalor.desktop.net.AuthApiClient
import com.belvalor.shared.multiplayer.lan.LanAddresses
import com.belvalor.shared.multiplayer.lan.wire.TunnelDiagnostics
import java.io.Closeable
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import okio.ByteString

/**
 * maxClients is used only by the guest, as the high byte of each connection id; worldTitle is the
 * name the guest shows and announces.
 */
class TunnelRelay(
    private val apiClient: AuthApiClient,
    private val roomId: String,
    private val isHost: Boolean,
    private val maxClients: Int,
    private val worldTitle: String,
    private val onStatus: (LanStatus) -> Unit,
    private val onRoomClosed: () -> Unit,
) : Closeable {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling its siblings; close cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A read timeout of 0 disables it, so an idle tunnel is not dropped, and the 15-second pings
     * keep the connection alive.
     */
    private val webSocketClient = apiClient.rawClient.newBuilder()
        .pingInterval(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Set once by close; every loop and listener checks it before doing more work.
     */
    @Volatile private var closed = false
    /**
     * Replaced on each successful open, so listeners compare against it to ignore a superseded
     * socket.
     */
    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var connected = false
    @Volatile private var guestCount = 0
    /**
     * Host only: the port from the latest accepted LAN announcement, or 0 until one is seen.
     */
    @Volatile private var minecraftPort = 0
    @Volatile private var remoteName = ""
    /**
     * 0 means no announcement has been seen yet.
     */
    @Volatile private var lastSeenNanos = 0L
    private val packetsUp = AtomicLong()
    private val packetsDown = AtomicLong()
    /**
     * Written from WebSocket listener threads and from coroutines, which is why a concurrent map
     * is used.
     */
    private val peers = ConcurrentHashMap<Int, Peer>()
    private val nextConnId = AtomicInteger(1)
    /**
     * Set only in the guest role; stays null for a host.
     */
    private var localServer: ServerSocket? = null

    val serverPort: Int get() = localServer?.localPort ?: 0

    fun start() {
        TunnelDiagnostics.clear(if (isHost) "java host $roomId" else "java guest $roomId")
        if (isHost) scope.launch { listenLan() }
        else {
            // Binding to port 0 lets the OS choose a free port, and reuseAddress is set before
            // bind because it only has an effect then.
            val server = ServerSocket().also { it.reuseAddress = true }.apply { bind(InetSocketAddress(0)) }
            localServer = server
            scope.launch { acceptLoop(server) }
            scope.launch { announceLan(server.localPort) }
        }
        scope.launch { runConnectLoop() }
        scope.launch { runHeartbeatLoop() }
    }

    /**
     * Each iteration opens one WebSocket and waits for done: true ends the loop, false or an
     * exception leads to a delayed retry.
     */
    private suspend fun CoroutineScope.runConnectLoop() {
        var attempts = 0
        while (isActive && !closed) {
            var shouldStop = false
            val role = if (isHost) "host" else "guest"
            // Only the first completion counts, so whichever listener callback fires first decides
            // between stopping and retrying.
            val done = CompletableDeferred<Boolean>()
            try {
                val request = apiClient.buildWebSocketRequest("api/v1/worlds/ws/tunnel?roomId=$roomId&role=$role&transport=tcp-stream-v1")
                if (closed || !isActive) return
                val socket = webSocketClient.newWebSocket(request, object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        if (closed) { webSocket.cancel(); return }
                        // Resetting attempts after an open restarts the backoff at one second for
                        // the next reconnect.
                        this@TunnelRelay.webSocket = webSocket; connected = true; attempts = 0
                        TunnelDiagnostics.log("Java relay connected role=$role")
                        publishState()
                    }
                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        // Frames from a socket that is no longer current are dropped.
                        if (closed || this@TunnelRelay.webSocket !== webSocket) return
                        packetsDown.incrementAndGet(); handleRelayFrame(bytes.toByteArray())
                    }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        if (closed || this@TunnelRelay.webSocket !== webSocket) return
                        // Malformed JSON is ignored; the count field is tried first, then
                        // guestCount, and otherwise the old value is kept.
                        runCatching {
                            val obj = JsonParser.parseString(text).asJsonObject
                            when (obj["type"]?.asString) {
                                "guest_count", "tunnel_ready" -> guestCount = obj.readIntField("count") ?: obj.readIntField("guestCount") ?: guestCount
                                "session_closed" -> done.complete(true)
                            }
                        }
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        TunnelDiagnostics.log("Java relay failure: ${t.javaClass.simpleName} HTTP=${response?.code}")
                        // A failure whose HTTP code is in retrySocketCodes (401, 403, 404, 409)
                        // completes with true, which ends the connect loop and calls
                        // onRoomClosed. Any other failure, including one with no response, is
                        // retried.
                        done.complete(response?.code in retrySocketCodes)
                    }
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { done.complete(false) }
                    // The close is echoed back; code 1008, the standard policy-violation code,
                    // stops the loop, and any other code retries.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason); done.complete(code == 1008) }
                })
                shouldStop = done.await()
                // Peer ids belong to the old socket, so all peers are closed before any reconnect.
                socket.cancel(); connected = false; webSocket = null; peers.values.forEach { it.close() }; peers.clear(); publishState()
                // onRoomClosed is skipped when close() itself ended the session.
                if (shouldStop) { if (!closed) onRoomClosed(); return }
            } catch (exception: CancellationException) { throw exception }
            catch (exception: Exception) { TunnelDiagnostics.log("Java relay connect failed: ${exception.javaClass.simpleName}") }
            // The delay follows attempts 0, 1, 2 and 3 or more as 1 s, 2 s, 4 s and then 8 s every
            // time after that.
            delay(min(10_000L, 1_000L shl attempts++.coerceAtMost(3)))
        }
    }

    /**
     * State is published every 1.5 s. tick only advances while a host is connected, so the first
     * heartbeat goes out at once and then every third pass, about every 4.5 s.
     */
    private suspend fun CoroutineScope.runHeartbeatLoop() {
        var tick = 0
        while (isActive && !closed) {
            if (connected && isHost && tick++ % 3 == 0) webSocket?.send(JsonObject().apply {
                // When no announcement has given a port, 25565 is reported instead.
                addProperty("type", "host_heartbeat"); addProperty("minecraftReady", hasRecentLan()); addProperty("minecraftPort", minecraftPort.takeIf { it > 0 } ?: 25565)
                addProperty("worldName", worldName.take(32)); addProperty("minecraftVersion", "Java"); addProperty("maxPlayers", MAX_PLAYERS); addProperty("packetsUp", packetsUp.get()); addProperty("packetsDown", packetsDown.get())
            }.toString())
            publishState(); delay(1_500)
        }
    }

    /**
     * True only for a host that has seen an announcement in the last 12 s (12,000,000,000 ns).
     */
    private fun hasRecentLan() = isHost && lastSeenNanos != 0L && System.nanoTime() - lastSeenNanos < 12_000_000_000L
    /**
     * Takes the text after the first " - ", or the whole name if there is none. For example,
     * "Player - Survival" gives "Survival".
     */
    private val worldName: String get() = remoteName.substringAfter(" - ", remoteName).trim()
    /**
     * A host reports the learned world name and game port; a guest reports worldTitle and its
     * local server port.
     */
    private fun publishState() = onStatus(LanStatus(connected, hasRecentLan(), guestCount, if (isHost) worldName else worldTitle, "Java", if (isHost) minecraftPort else serverPort, packetsUp.get(), packetsDown.get()))

    // Frame layout: 1 byte type, 4 byte connection id, then the payload.
    private fun sendFrame(type: Int, id: Int, bytes: ByteArray? = null, len: Int = bytes?.size ?: 0): Boolean {
        // Returns false while disconnected; callers treat that as a reason to close the peer or
        // stop the pump.
        val socket = webSocket ?: return false; if (!connected) return false
        // len lets the pump send only the filled part of its reused buffer: 300 bytes give a
        // 305-byte frame, with the id written big-endian.
        val buffer = ByteBuffer.allocate(5 + len).put(type.toByte()).putInt(id); bytes?.let { buffer.put(it, 0, len) }
        return socket.send(buffer.array().toByteString()).also { if (it) packetsUp.incrementAndGet() }
    }

    private fun handleRelayFrame(bytes: ByteArray) {
        // Frames shorter than the 5-byte header are ignored, and so are unknown types.
        if (bytes.size < 5) return
        val type = bytes[0].toInt(); val id = ByteBuffer.wrap(bytes, 1, 4).int
        when (type) {
            // Only a host acts on connect; a guest ignores it.
            FRAME_CONNECT -> if (isHost) connectToMinecraft(id)
            // DATA for an unknown id is dropped. If the channel is full or closed, the peer is
            // closed and a CLOSE goes back to the relay.
            FRAME_DATA -> peers[id]?.channel?.trySend(bytes.copyOfRange(5, bytes.size))?.onFailure { closePeer(id, true) }
            // A remote close is not echoed back.
            FRAME_CLOSE -> closePeer(id, false)
        }
    }

    /** With [only], the id is closed only while it still maps to that peer, so a replaced peer never closes its successor. */
    private fun closePeer(id: Int, notify: Boolean, only: Peer? = null) { val peer = (if (only == null) peers.remove(id) else only.takeIf { peers.remove(id, it) }) ?: return; peer.close(); if (notify) sendFrame(FRAME_CLOSE, id) }

    /**
     * Does nothing while a host peer is still connecting and so has no socket yet.
     */
    private fun startPipes(peer: Peer) {
        val socket = peer.socket ?: return
        scope.launch { peer.runWriter(socket) }
        scope.launch { pumpToWebSocket(peer, socket) }
    }

    private fun connectToMinecraft(id: Int) {
        val port = minecraftPort
        // Refuses with CLOSE when the port is invalid, LAN is stale, or 64 peers (MAX_PLAYERS * 8)
        // already exist.
        if (port !in 1..65535 || !hasRecentLan() || peers.size >= MAX_PLAYERS * 8) { sendFrame(FRAME_CLOSE, id); return }
        // The peer is registered before the connect, so DATA arriving meanwhile queues in its
        // channel; any peer already under this id is closed.
        val peer = Peer(id, null); peers.put(id, peer)?.close()
        scope.launch { val socket = runCatching { Socket().apply { tcpNoDelay = true; connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 3_000) } }.getOrNull()
            // The peer may have been closed by FRAME_CLOSE, or replaced under its id, while the
            // connect was pending. In that case the fresh socket is discarded instead of being
            // attached, and only a peer still under its id is closed.
            if (socket == null || closed || peer.closed) { runCatching { socket?.close() }; closePeer(id, true, peer) } else { peer.socket = socket; startPipes(peer) } }
    }

    /**
     * Blocks on the IO dispatcher. The 1 s receive timeout lets the loop recheck closed, and if
     * the socket cannot be created the method returns quietly.
     */
    private fun listenLan() {
        val group = InetAddress.getByName(MULTICAST_IP); val socket = runCatching { MulticastSocket(MULTICAST_PORT).apply { reuseAddress = true; soTimeout = 1_000; joinGroup(group) } }
            .onFailure { TunnelDiagnostics.log("Java LAN listen failed: ${it.javaClass.simpleName}") }.getOrNull() ?: return
        try { val buffer = ByteArray(1_024)
            while (!closed) { val packet = DatagramPacket(buffer, buffer.size); try { socket.receive(packet) } catch (_: SocketTimeoutException) { continue }
                // Only announcements sent from this machine's own addresses are used.
                if (!LanAddresses.isOwn(packet.address)) continue
                val parsed = MotdCodec.parse(String(packet.data, 0, packet.length, Charsets.UTF_8)) ?: continue
                // Skips announcements carrying the marker that announceLan prefixes, as well as
                // the guest's own port. For a host lanPort is -1, so only the marker filter
                // applies.
                if (lanPort != parsed.port && !parsed.motd.contains("§2Pickle§r")) { minecraftPort = parsed.port; remoteName = parsed.motd; lastSeenNanos = System.nanoTime() }
            }
        } finally { runCatching { socket.close() } }
    }

    private val lanPort: Int get() = localServer?.localPort ?: -1
    private fun acceptLoop(server: ServerSocket) {
        // accept throws once close() shuts the server, which ends the loop.
        while (!closed) { val socket = runCatching { server.accept() }.getOrNull() ?: break
            // Connections are rejected if they are not local, if the relay is down, or if 64 peers
            // already exist.
            if (!LanAddresses.isOwn(socket.inetAddress) || !connected || peers.size >= MAX_PLAYERS * 8) { runCatching { socket.close() }; continue }
            // The top 8 bits hold maxClients and the low 24 bits hold a counter, so ids from
            // different guests do not collide at the host. For example, prefix 2 with counter 5
            // gives 0x02000005. The counter wraps after 16,777,215.
            socket.tcpNoDelay = true; val id = (maxClients shl 24) or (nextConnId.getAndIncrement() and 0x00ff_ffff)
            // If CONNECT cannot be sent, the peer is dropped without sending CLOSE, since the
            // relay never learned the id.
            val peer = Peer(id, socket); peers[id] = peer; if (!sendFrame(FRAME_CONNECT, id)) closePeer(id, false) else startPipes(peer)
        }
    }

    private suspend fun announceLan(localPort: Int) {
        val address = InetSocketAddress(InetAddress.getByName(MULTICAST_IP), MULTICAST_PORT)
        // A TTL of 0 keeps the announcements on this host.
        val socket = runCatching { MulticastSocket().apply { timeToLive = 0 } }.getOrNull() ?: return
        try { while (!closed) { if (connected) { val bytes = MotdCodec.format("§2Pickle§r - $worldTitle", localPort).toByteArray(); runCatching { socket.send(DatagramPacket(bytes, bytes.size, address)) } }; delay(1_500) }
        } finally { runCatching { socket.close() } }
    }

    /**
     * Inner so it can reach closePeer; the socket stays null until a host connect completes.
     */
    private inner class Peer(val id: Int, @Volatile var socket: Socket?) {
        /**
         * Holds up to 4096 payloads; overflowing it closes the peer at the DATA handler.
         */
        val channel = Channel<ByteArray>(4096); @Volatile var closed = false
        /**
         * Closing the socket also makes the pump's blocking read fail, so both pipes stop.
         */
        fun close() { closed = true; channel.close(); runCatching { socket?.close() } }
        /**
         * Ends when the channel closes or a write fails, and either way releases the peer and
         * notifies the relay if the peer is still mapped.
         */
        suspend fun runWriter(target: Socket) = runCatching {
            val stream = target.getOutputStream()
            for(payload in channel) { stream.write(payload) }
        }.onFailure { TunnelDiagnostics.log("Java peer writer error: ${it.javaClass.simpleName}") }.also { close(); runCatching { target.close() }; closePeer(id, true, this@Peer) }
    }

    private fun pumpToWebSocket(peer: Peer, socket: Socket) = runCatching {
        val input = socket.getInputStream(); val buffer = ByteArray(128 * 1024)
        // A read of -1 (end of stream) ends the pump.
        while (!closed && !peer.closed) { val size = input.read(buffer).takeIf { it >= 0 } ?: break
            // Coalesce consecutive socket reads up to the buffer size; once available() is 0
            // the bytes read so far are sent.
            var end = size
            do {
                // The extra read is capped by the space left in the buffer. For example, a first
                // read of 1,000 bytes with 500 available gives end = 1,500.
                val extra = minOf(buffer.size - end, input.available())
                if (extra <= 0) break
                val read = input.read(buffer, end, extra).takeIf { it > 0 } ?: break
                end += read
            } while (true)
            // A failed send means the relay is gone, so the pump stops.
            if (!sendFrame(FRAME_DATA, peer.id, buffer, end)) break
        }
    }.onFailure { if (!closed) TunnelDiagnostics.log("Java pump error: ${it.javaClass.simpleName}") }
        .also { peer.close(); runCatching { socket.close() }; closePeer(peer.id, true, peer) }

    /**
     * host_stop is queued before the 1000 close so the relay receives it first; the scope is
     * cancelled last.
     */
    override fun close() { if (closed) return; closed = true; runCatching { localServer?.close() }; peers.values.forEach { it.close() }; peers.clear(); if (isHost) webSocket?.send("""{"type":"host_stop"}"""); webSocket?.close(1000, "session stopped"); webSocket = null; scope.cancel() }

    companion object {
        /**
         * Sent as maxPlayers in the heartbeat and used, times 8, as the limit of 64 peers.
         */
        const val MAX_PLAYERS = 8
        private const val FRAME_CONNECT = 1
        private const val FRAME_DATA = 2
        private const val FRAME_CLOSE = 3
        private const val MULTICAST_IP = "224.0.2.60"
        private const val MULTICAST_PORT = 4445
        /**
         * Failures with these HTTP codes end the session rather than reconnecting.
         */
        val retrySocketCodes = listOf(401, 403, 404, 409)

        /**
         * Returns null for a missing, non-primitive or non-numeric field, so the caller falls back
         * to the next choice.
         */
        private fun JsonObject.readIntField(fieldName: String): Int? { val field = get(fieldName)?.takeIf { it.isJsonPrimitive } ?: return null; return runCatching { field.asInt }.getOrNull() }
    }
}
