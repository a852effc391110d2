package stubs.backend

import io.javalin.websocket.WsConfig
import io.javalin.websocket.WsContext
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The socket /api/v1/worlds/ws/tunnel?roomId=&role=host|guest&transport=: binary frames from a
 * guest go to the world's host; the host's go to the guest they address (the IPv4 destination of a
 * `udp-proxy-v2` frame, the connection id's top byte of a `tcp-stream-v1` frame, both the guest's
 * slot). Text messages: the host's `host_heartbeat` (its port reaches guests as `minecraft_port`),
 * `guest_count` to everyone in the room, `host_reconnecting` when the host drops, `session_closed`
 * when the world closes or its guest is kicked.
 */
internal class WorldTunnels {
    private class Link(val roomId: String, val userId: String, val host: Boolean, val slot: Int, val transport: String)

    private val links = ConcurrentHashMap<WsContext, Link>()
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "stand-in-tunnel").apply { isDaemon = true } }

    fun configure(ws: WsConfig, store: Store, hub: Hub, authenticate: (String?) -> Caller?) {
        ws.onConnect { ctx ->
            val caller = authenticate(ctx.header("Authorization"))
            val roomId = ctx.queryParam("roomId").orEmpty()
            val host = ctx.queryParam("role") == "host"
            val link = synchronized(store) {
                val world = store.worlds.firstOrNull { it.id == roomId }
                when {
                    caller == null || world == null -> null
                    host && world.hostUserId == caller.user.id -> Link(roomId, caller.user.id, true, 1, ctx.queryParam("transport").orEmpty())
                    // A guest who joined, or whose dropped tunnel reconnects (a kick frees the slot).
                    !host && caller.user.id in world.slots -> Link(roomId, caller.user.id, false, world.slots.getValue(caller.user.id), ctx.queryParam("transport").orEmpty())
                        .also { if (world.guests.add(caller.user.id)) worldsChanged(store, hub, world) }
                    else -> null
                }
            }
            if (link == null) {
                ctx.closeSession(1008, "not in this world")
                return@onConnect
            }
            links.entries.removeIf { (old, it) -> it.roomId == roomId && it.userId == link.userId && it.host == link.host && old.session != ctx.session }
            links[ctx] = link
            if (host) synchronized(store) { store.worlds.firstOrNull { it.id == roomId }?.hostConnected = true }
            else synchronized(store) { store.worlds.firstOrNull { it.id == roomId }?.minecraftPort }?.let { send(ctx, mapOf("type" to "minecraft_port", "port" to it)) }
            guestCount(roomId)
        }
        ws.onBinaryMessage { ctx ->
            val link = links[ctx] ?: return@onBinaryMessage
            val frame = ctx.data().copyOfRange(ctx.offset(), ctx.offset() + ctx.length())
            val targets = if (!link.host) room(link.roomId).filter { it.value.host } else room(link.roomId).filter { !it.value.host && it.value.slot == slotOf(link.transport, frame) }
            targets.keys.forEach { target -> sender.execute { runCatching { target.send(ByteBuffer.wrap(frame)) } } }
        }
        ws.onMessage { ctx ->
            val link = links[ctx]?.takeIf { it.host } ?: return@onMessage
            val message = runCatching { Json.parse(ctx.message()) }.getOrNull() ?: return@onMessage
            when (message.get("type")?.asString) {
                "host_heartbeat" -> {
                    val port = message.get("minecraftPort")?.asInt ?: 0
                    synchronized(store) {
                        store.worlds.firstOrNull { it.id == link.roomId }?.also {
                            it.minecraftReady = message.get("minecraftReady")?.asBoolean == true
                            it.minecraftPort = port
                            val maxPlayers = message.get("maxPlayers")?.asInt ?: 0
                            // The host and its friends listed the world before it reported its size.
                            if (it.maxPlayers != maxPlayers) worldsChanged(store, hub, it)
                            it.maxPlayers = maxPlayers
                        }
                    }
                    guests(link.roomId).forEach { send(it, mapOf("type" to "minecraft_port", "port" to port)) }
                }
                "host_stop" -> synchronized(store) { store.worlds.firstOrNull { it.id == link.roomId }?.minecraftReady = false }
            }
        }
        ws.onClose { ctx -> dropped(ctx, store, hub) }
        ws.onError { ctx -> dropped(ctx, store, hub) }
    }

    /** Tells everyone in [roomId] that the world is closed and ends their sockets. */
    fun close(roomId: String) {
        room(roomId).keys.forEach { end(it, "world closed") }
    }

    /** Ends the kicked guest [userId]'s sockets in [roomId] and tells the room the new count. */
    fun kick(roomId: String, userId: String) {
        guests(roomId).filter { links[it]?.userId == userId }.forEach { end(it, "kicked") }
        guestCount(roomId)
    }

    private fun end(ctx: WsContext, reason: String) {
        links.remove(ctx)
        send(ctx, mapOf("type" to "session_closed"))
        sender.execute { runCatching { ctx.closeSession(1000, reason) } }
    }

    /** A host's tunnel that ends leaves the world waiting for it; a guest's takes the guest out of the world's players. */
    private fun dropped(ctx: WsContext, store: Store, hub: Hub) {
        val link = links.remove(ctx) ?: return
        if (link.host) {
            synchronized(store) { store.worlds.firstOrNull { it.id == link.roomId }?.also { it.hostConnected = false; it.minecraftReady = false } }
            guests(link.roomId).forEach { send(it, mapOf("type" to "host_reconnecting")) }
        } else {
            synchronized(store) { store.worlds.firstOrNull { it.id == link.roomId }?.takeIf { it.guests.remove(link.userId) }?.let { worldsChanged(store, hub, it, link.userId) } }
        }
        guestCount(link.roomId)
    }

    private fun slotOf(transport: String, frame: ByteArray): Int = when {
        transport == "tcp-stream-v1" && frame.size >= 5 -> frame[1].toInt() and 0xFF
        frame.size >= 20 -> frame[19].toInt() and 0xFF
        else -> -1
    }

    private fun room(roomId: String) = links.filter { it.value.roomId == roomId }

    private fun guests(roomId: String) = room(roomId).filter { !it.value.host }.keys

    private fun guestCount(roomId: String) {
        val count = guests(roomId).size
        room(roomId).keys.forEach { send(it, mapOf("type" to "guest_count", "count" to count)) }
    }

    private fun send(ctx: WsContext, message: Map<String, Any?>) {
        val text = Json.gson.toJson(message)
        sender.execute { runCatching { ctx.send(text) } }
    }
}
