package stubs.backend

import java.time.Instant
import kotlin.concurrent.thread

/** The host's side of a stream: going live now or at a set time, pause, stop, and viewers' reminders. */
internal class StudioHandlers {
    /** Starts a stream with an RTMP ingest, or schedules it when `scheduledAt` is given. */
    fun start(call: Call): Any {
        val me = call.me
        if (call.store.streams.any { it.authorId == me.id && it.status == "live" }) {
            throw ApiError(409, "stream_already_live", "A stream is already live")
        }
        val title = call.string("title").trim()
        if (title.isEmpty()) throw ApiError(400, "validation_error", "title is required", mapOf("field" to "title"))
        val scheduledAt = call.optString("scheduledAt")?.let {
            runCatching { Instant.parse(it) }.getOrNull()?.takeIf { at -> at.isAfter(call.now) }
                ?: throw ApiError(400, "validation_error", "scheduledAt must be a future time", mapOf("field" to "scheduledAt"))
        }
        val stream = StreamRecord(call.store.nextId(), me.id, title, call.optString("description").orEmpty().trim(), call.optString("category").orEmpty(), call.now)
        stream.sourceType = call.optString("sourceType") ?: "external"
        stream.quality = call.optString("quality") ?: "auto"
        stream.microphoneEnabled = call.bool("microphoneEnabled")
        stream.orientation = call.optString("orientation") ?: "landscape"
        stream.coverMediaId = call.optString("coverMediaId")?.takeIf { call.store.uploads[it]?.ownerId == me.id }.orEmpty()
        call.store.streams += stream
        if (scheduledAt != null) {
            stream.status = "scheduled"
            stream.scheduledAt = scheduledAt
        } else {
            goLive(call, stream)
        }
        return Json.stream(call, stream, me.id)
    }

    /** A user's streams, newest first: the live one, the scheduled ones and the ended ones. */
    fun userStreams(call: Call): Any {
        val limit = call.queryInt("limit", 30).coerceIn(1, 100)
        return call.store.streams.filter { it.authorId == call.path("userId") }
            .sortedByDescending { it.id }
            .take(limit)
            .map { Json.stream(call, it, call.me.id) }
    }

    fun startNow(call: Call): Any {
        val stream = ownStream(call)
        if (stream.status != "scheduled") throw ApiError(409, "stream_not_scheduled", "The stream is not scheduled")
        if (call.store.streams.any { it.authorId == stream.authorId && it.status == "live" }) {
            throw ApiError(409, "stream_already_live", "A stream is already live")
        }
        goLive(call, stream)
        call.hub.emitStream(stream.id, Json.streamState(stream))
        for (userId in stream.remindedBy) {
            call.store.notifications += NotificationRecord(
                call.store.nextId(), userId, "live_stream_starting", "streams", stream.id.toString(), stream.authorId,
                mapOf("streamId" to stream.id, "title" to stream.title), call.now,
            )
            call.hub.emit(userId, mapOf("type" to "notification_created", "notificationType" to "live_stream_starting"))
        }
        return Json.stream(call, stream, call.me.id)
    }

    /** `{"paused": true|false}`; watchers hear it as `stream_state`. */
    fun pause(call: Call): Any {
        val stream = ownStream(call)
        if (stream.status != "live") throw ApiError(409, "stream_not_live", "The stream is not live")
        stream.isPaused = call.bool("paused")
        call.hub.emitStream(stream.id, Json.streamState(stream))
        return mapOf("paused" to stream.isPaused)
    }

    /** The chat's rules, `chatSlowSeconds` (0 to 3600) and `chatFollowersOnly`, each when given; watchers hear them as `stream_state`. */
    fun control(call: Call): Any {
        val stream = ownStream(call)
        if (stream.status != "live") throw ApiError(409, "stream_not_live", "The stream is not live")
        call.body["chatSlowSeconds"]?.takeIf { it.isJsonPrimitive }?.let { stream.chatSlowSeconds = it.asInt.coerceIn(0, 3600) }
        call.body["chatFollowersOnly"]?.takeIf { it.isJsonPrimitive }?.let { stream.chatFollowersOnly = it.asBoolean }
        call.hub.emitStream(stream.id, Json.streamState(stream))
        return Json.stream(call, stream, call.me.id)
    }

    /** Ends a live stream or cancels a scheduled one; the ingest closes. */
    fun stop(call: Call): Any {
        val stream = ownStream(call)
        if (stream.status != "live" && stream.status != "scheduled") throw ApiError(409, "stream_not_live", "The stream has ended")
        stream.status = "ended"
        stream.endedAt = call.now
        stream.viewers.clear()
        val ingest = stream.ingest
        stream.ingest = null
        stream.ingestStatus = "waiting"
        // Its worker takes the store's lock on the way out, so it is stopped off this one.
        if (ingest != null) thread(isDaemon = true) { ingest.stop() }
        call.hub.emitStream(stream.id, Json.streamState(stream))
        return Json.stream(call, stream, call.me.id)
    }

    fun remind(call: Call): Any = reminder(call, true)

    fun unremind(call: Call): Any = reminder(call, false)

    private fun reminder(call: Call, on: Boolean): Any {
        val stream = record(call)
        if (stream.status != "scheduled") throw ApiError(409, "stream_not_scheduled", "The stream is not scheduled")
        if (on) stream.remindedBy += call.me.id else stream.remindedBy -= call.me.id
        return Json.stream(call, stream, call.me.id)
    }

    private fun goLive(call: Call, stream: StreamRecord) {
        val store = call.store
        if (store.activePunishments(call.now).any { it.userId == stream.authorId && it.kind == "stream_ban" }) throw ApiError(403, "stream_banned", "Streaming is not allowed for this account")
        val hub = call.hub
        stream.status = "live"
        stream.scheduledAt = null
        stream.ingest = StreamIngest(stream.id, call.log) { publishing ->
            synchronized(store) {
                if (stream.status == "live") {
                    stream.ingestStatus = if (publishing) "publishing" else "waiting"
                    hub.emitStream(stream.id, Json.streamState(stream))
                }
            }
        }
    }

}

/** The caller's own stream named by the path. */
internal fun ownStream(call: Call): StreamRecord {
    val stream = record(call)
    if (stream.authorId != call.me.id) throw ApiError(403, "forbidden", "Only the streamer can do this")
    return stream
}

private fun record(call: Call): StreamRecord {
    val id = call.pathLong("streamId")
    return call.store.streams.firstOrNull { it.id == id } ?: throw ApiError(404, "stream_not_found", "No such stream")
}

/** The live stream named by the path. */
internal fun liveStream(call: Call): StreamRecord =
    record(call).takeIf { it.status == "live" } ?: throw ApiError(409, "stream_not_live", "The stream is not live")
