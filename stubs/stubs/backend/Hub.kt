package stubs.backend

import io.javalin.websocket.WsConfig
import io.javalin.websocket.WsContext
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** The stand-in's log: printed, and kept for tests to read (e-mail codes are written here). */
class StandInLog {
    private val lines = CopyOnWriteArrayList<String>()

    fun add(line: String) {
        lines += line
        println("[stand-in ${Instant.now()}] $line")
    }

    fun lines(): List<String> = lines.toList()

    /** The last code mailed to [email], read back from the log as a person reads their mail. */
    fun lastEmailCode(email: String): String? {
        val mail = Regex("^mail to ${Regex.escape(email.trim().lowercase())}: .* code (\\d{6})$")
        return lines().asReversed().firstNotNullOfOrNull { mail.find(it)?.groupValues?.get(1) }
    }
}

/**
 * The socket /api/v1/ws. It is authenticated like an HTTP call, by the Bearer token of the
 * upgrade request; a socket without a valid one is closed with 4401. An open socket gets
 * `{"type":"ready"}`, answers `{"type":"ping"}` with `{"type":"pong"}`, and carries events as
 * `{"type":"event","payload":"<json>"}`.
 */
internal class Hub(private val log: StandInLog) {
    private class Link(val userId: String, val sessionId: String)

    private val links = ConcurrentHashMap<WsContext, Link>()

    // Sends leave the store's lock at once; one thread keeps each socket's frames in order.
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "stand-in-ws").apply { isDaemon = true } }

    fun configure(ws: WsConfig, authenticate: (String?) -> Caller?) {
        ws.onConnect { ctx ->
            val caller = authenticate(ctx.header("Authorization"))
            if (caller == null) {
                ctx.closeSession(4401, "unauthorized")
            } else {
                links[ctx] = Link(caller.user.id, caller.session.id)
                ctx.send(Json.gson.toJson(mapOf("type" to "ready")))
            }
        }
        ws.onMessage { ctx ->
            val type = runCatching { Json.parse(ctx.message()).get("type")?.asString }.getOrNull()
            if (type == "ping" && links.containsKey(ctx)) ctx.send(Json.gson.toJson(mapOf("type" to "pong")))
        }
        ws.onClose { ctx -> links.remove(ctx) }
        ws.onError { ctx -> links.remove(ctx) }
    }

    private val streamLinks = ConcurrentHashMap<WsContext, Long>()

    /**
     * The socket /api/v1/streams/{streamId}/chat/ws, authenticated like /api/v1/ws. It carries the
     * stream's chat events as bare objects (`{"type":"chat_message",...}`) and answers pings.
     */
    fun configureStreamChat(ws: WsConfig, authenticate: (String?) -> Caller?) {
        ws.onConnect { ctx ->
            val streamId = ctx.pathParam("streamId").toLongOrNull()
            if (authenticate(ctx.header("Authorization")) == null || streamId == null) {
                ctx.closeSession(4401, "unauthorized")
            } else {
                streamLinks[ctx] = streamId
                log.add("chat socket open on stream $streamId")
                ctx.send(Json.gson.toJson(mapOf("type" to "ready")))
            }
        }
        ws.onMessage { ctx ->
            val type = runCatching { Json.parse(ctx.message()).get("type")?.asString }.getOrNull()
            if (type == "ping" && streamLinks.containsKey(ctx)) ctx.send(Json.gson.toJson(mapOf("type" to "pong")))
        }
        ws.onClose { ctx -> streamLinks.remove(ctx) }
        ws.onError { ctx -> streamLinks.remove(ctx) }
    }

    /** Sends [event] to every chat socket open on stream [streamId]. */
    fun emitStream(streamId: Long, event: Map<String, Any?>) {
        val frame = Json.gson.toJson(event)
        for ((ctx, id) in streamLinks) {
            if (id == streamId) sender.execute { runCatching { ctx.send(frame) } }
        }
    }

    fun isOnline(userId: String): Boolean = links.values.any { it.userId == userId }

    /** Sends [event] (it carries its own "type") to every open socket of [userId]. */
    fun emit(userId: String, event: Map<String, Any?>) {
        val frame = Json.gson.toJson(mapOf("type" to "event", "payload" to Json.gson.toJson(event)))
        for ((ctx, link) in links) {
            if (link.userId == userId) sender.execute { runCatching { ctx.send(frame) } }
        }
    }

    /** Closes the sockets opened with a session that has ended (logout, password reset). */
    fun endSession(sessionId: String) {
        for ((ctx, link) in links) {
            if (link.sessionId == sessionId) {
                links.remove(ctx)
                sender.execute { runCatching { ctx.closeSession(4401, "signed out") } }
            }
        }
        log.add("session $sessionId ended")
    }
}
