package com.belvalor.desktop.app.servers

import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString

private class TunnelRelay {
    private val peers: MutableMap<String, Peer> = linkedMapOf()
    @Volatile
    private var stopping = false
    @Volatile
    private var webSocket: WebSocket? = null

    class Peer(val id: String, val socket: Socket, val channel: Channel<ByteArray>, val scope: CoroutineScope)

    /**
     * Reusing an id replaces the previous peer; the old one is torn down inside the lock, so two
     * peers never share an id.
     */
    fun openPeer(socket: Socket, peer: Peer) {
        synchronized(peers) {
            peers[peer.id]?.let { old ->
                old.scope.cancel()
                runCatching { old.channel.close() }
                runCatching { old.socket.close() }
            }
            peers[peer.id] = peer
        }
        // Socket -> websocket, waiting while the websocket send queue is backed up
        peer.scope.launch {
            val buffer = ByteArray(16 * 1024)
            try {
                val input = socket.getInputStream()
                while (!stopping) {
                    val len = input.read(buffer)
                    if (len < 0) break
                    if (len == 0) continue
                    // Backpressure: reading pauses while more than 2 MiB waits in the websocket
                    // send queue, checking every 10 ms.
                    while ((webSocket?.queueSize() ?: 0L) > 2 * 1024 * 1024L && !stopping) delay(10)
                    // A false send means no websocket or a closed or full queue, so the peer is
                    // dropped.
                    if (!sendFrame(2, peer.id, buffer, len)) break
                }
            } catch (_: Exception) {
            }
            // Both pumps end here; closePeer removes the id once and only while it still maps to
            // this peer, so the second caller returns early and only one close frame is sent.
            closePeer(peer.id, forward = true, only = peer)
        }
        // Queued websocket payloads -> socket
        peer.scope.launch {
            try {
                for (bytes in peer.channel) {
                    socket.getOutputStream().apply {
                        write(bytes)
                        flush()
                    }
                }
            } catch (_: Exception) {
            }
            closePeer(peer.id, forward = true, only = peer)
        }
    }

    private fun closePeer(id: String, forward: Boolean, only: Peer? = null) {
        // Removal under the lock makes closing idempotent across the two pump coroutines and stop.
        // With [only], the id is removed only while it still maps to that peer.
        val peer = synchronized(peers) { if (only == null || peers[id] === only) peers.remove(id) else null } ?: return
        if (forward) {
            // Opcode 3 tells the far side this id is closed, carrying an empty payload.
            sendFrame(3, id, ByteArray(0), 0)
        }
        peer.scope.cancel()
        runCatching { peer.socket.close() }
        runCatching { peer.channel.close() }
    }

    /**
     * Peers belong to the old connection, so they are closed without notifying the new socket,
     * whose far side never knew them.
     */
    fun replaceWebSocket(webSocket: WebSocket) {
        val ids = synchronized(peers) {
            this.webSocket = webSocket
            stopping = false
            peers.keys.toList()
        }
        ids.forEach { closePeer(it, forward = false) }
    }

    /**
     * Peers are cleared directly, so no close frames are sent on shutdown.
     */
    fun stop() {
        val closing = synchronized(peers) {
            stopping = true
            peers.values.toList().also { peers.clear() }
        }
        closing.forEach { peer ->
            peer.scope.cancel()
            runCatching { peer.socket.close() }
            runCatching { peer.channel.close() }
        }
    }

    // Frame layout: opcode, id length, id bytes, payload
    private fun sendFrame(opcode: Int, id: String, buffer: ByteArray, length: Int): Boolean {
        val ws = webSocket ?: return false
        val idBytes = id.toByteArray(Charsets.UTF_8)
        val frame = ByteArray(2 + idBytes.size + length)
        frame[0] = opcode.toByte()
        // The id length is stored in one byte, so ids longer than 255 UTF-8 bytes would not fit;
        // e.g. id "p1" with 5 payload bytes gives a 9-byte frame.
        frame[1] = idBytes.size.toByte()
        idBytes.copyInto(frame, 2)
        buffer.copyInto(frame, 2 + idBytes.size, 0, length)
        return ws.send(frame.toByteString())
    }
}
