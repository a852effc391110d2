package stubs.backend

/** A stream as its viewers see it: the stream itself and its chat. */
internal class StreamHandlers {
    fun stream(call: Call): Any = Json.stream(call, record(call), call.me.id)

    /** Counts the caller among the viewers of a live stream. */
    fun view(call: Call): Any {
        val stream = record(call)
        if (stream.status == "live") stream.viewers += call.me.id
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

    private fun record(call: Call): StreamRecord {
        val id = call.pathLong("streamId")
        return call.store.streams.firstOrNull { it.id == id } ?: throw ApiError(404, "stream_not_found", "No such stream")
    }
}
