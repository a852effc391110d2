package stubs.backend

/** A stream as its viewers see it: the stream itself and its chat. */
internal class StreamHandlers {
    fun stream(call: Call): Any = Json.stream(call, record(call), call.me.id)

    /** Counts the caller among the viewers of a live stream (its host is no viewer). */
    fun view(call: Call): Any {
        val stream = record(call)
        if (stream.authorId to call.me.id in call.store.streamBlocks) throw ApiError(403, "stream_blocked", "The streamer blocked you from their streams")
        if (stream.status == "live" && stream.authorId != call.me.id) stream.viewers += call.me.id
        return Json.stream(call, stream, call.me.id)
    }

    /** The last `limit` lines, oldest first. */
    fun chat(call: Call): Any {
        val limit = call.queryInt("limit", 50).coerceIn(1, 200)
        return record(call).chat.takeLast(limit).map { Json.streamChat(call, it) }
    }

    /** A line, or a reply to a line of the same stream, while the stream is live. */
    fun sendChat(call: Call): Any {
        val stream = record(call)
        if (stream.status != "live") throw ApiError(409, "stream_not_live", "The stream is not live")
        if (stream.authorId to call.me.id in call.store.streamBlocks) throw ApiError(403, "stream_blocked", "The streamer blocked you from their streams")
        if (stream.mutedUntil[call.me.id]?.isAfter(call.now) == true) throw ApiError(403, "chat_muted", "You are muted in this chat")
        if (call.me.id != stream.authorId) {
            if (stream.chatFollowersOnly && !call.store.isFollowing(call.me.id, stream.authorId)) throw ApiError(403, "chat_followers_only", "Only followers can write in this chat")
            val last = stream.chat.lastOrNull { it.authorId == call.me.id }
            if (last != null && last.createdAt.plusSeconds(stream.chatSlowSeconds.toLong()).isAfter(call.now)) throw ApiError(429, "chat_slow_mode", "Slow mode: wait before the next line")
        }
        val text = call.string("text").trim()
        if (text.isEmpty()) throw ApiError(400, "validation_error", "text is required", mapOf("field" to "text"))
        val replyTo = call.optString("replyToExternalId").orEmpty()
        val replied = replyTo.takeIf { it.isNotEmpty() }?.let { id ->
            stream.chat.firstOrNull { it.id.toString() == id } ?: throw ApiError(404, "message_not_found", "No such message")
        }
        val line = StreamChatRecord(
            call.store.nextId(),
            stream.id,
            call.me.id,
            text.take(126),
            replyTo,
            replied?.let { call.store.user(it.authorId)?.username }.orEmpty(),
            replied?.text.orEmpty(),
            call.now,
        )
        stream.chat += line
        val message = Json.streamChat(call, line)
        call.hub.emitStream(stream.id, mapOf("type" to "chat_message", "message" to message))
        return message
    }

    /** The host pins one of the stream's own lines; watchers get `chat_pin`. */
    fun pinChat(call: Call): Any {
        val stream = ownStream(call)
        val line = line(call, stream)
        stream.pinnedLineId = line.id
        call.hub.emitStream(stream.id, mapOf("type" to "chat_pin", "source" to "pickle", "externalMessageId" to line.id.toString()))
        return Unit
    }

    /** The host removes a line; watchers get `chat_message_deleted`. */
    fun hideChat(call: Call): Any {
        val stream = ownStream(call)
        drop(call, stream, line(call, stream))
        return Unit
    }

    /** The host's "delete messages" of one viewer: every line of theirs goes. */
    fun deleteUserChat(call: Call): Any {
        val stream = ownStream(call)
        val lines = stream.chat.filter { it.authorId == call.path("userId") }
        lines.forEach { drop(call, stream, it) }
        return mapOf("deleted" to lines.size)
    }

    private fun drop(call: Call, stream: StreamRecord, line: StreamChatRecord) {
        stream.chat -= line
        if (stream.pinnedLineId == line.id) stream.pinnedLineId = null
        call.hub.emitStream(stream.id, mapOf("type" to "chat_message_deleted", "source" to "pickle", "externalMessageId" to line.id.toString()))
    }

    fun react(call: Call): Any {
        val stream = record(call)
        stream.likedBy += call.me.id
        return Json.stream(call, stream, call.me.id)
    }

    fun unreact(call: Call): Any {
        val stream = record(call)
        stream.likedBy -= call.me.id
        return Json.stream(call, stream, call.me.id)
    }

    fun viewers(call: Call): Any = record(call).viewers.mapNotNull(call.store::user).map {
        linkedMapOf("userId" to it.id, "displayName" to it.displayName, "username" to it.username, "avatarId" to it.avatarId, "avatarUri" to Json.uploaded(call.store, it.avatarId))
    }

    private fun ownStream(call: Call): StreamRecord {
        val stream = record(call)
        if (stream.authorId != call.me.id) throw ApiError(403, "forbidden", "Only the streamer can do this")
        return stream
    }

    private fun line(call: Call, stream: StreamRecord): StreamChatRecord {
        val id = call.string("externalMessageId")
        return stream.chat.firstOrNull { it.id.toString() == id } ?: throw ApiError(404, "message_not_found", "No such message")
    }

    private fun record(call: Call): StreamRecord {
        val id = call.pathLong("streamId")
        return call.store.streams.firstOrNull { it.id == id } ?: throw ApiError(404, "stream_not_found", "No such stream")
    }
}
