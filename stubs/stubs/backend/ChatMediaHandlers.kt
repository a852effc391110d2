package stubs.backend

/**
 * What the direct chats do with uploads: pins, forwards, the shared-media pages, the
 * caller's own GIFs as the GIF library, and the call history.
 */
internal class ChatMediaHandlers(private val direct: DirectHandlers) {
    fun pin(call: Call): Any = setPinned(call, true)

    fun unpin(call: Call): Any = setPinned(call, false)

    private fun setPinned(call: Call, pinned: Boolean): Any {
        val record = direct.record(call)
        val pins = call.store.directPins.getOrPut(record.conversationId) { mutableListOf() }
        if (pinned && record.id !in pins) pins += record.id
        if (!pinned) pins -= record.id
        return mapOf("pinned" to direct.pinned(call, direct.partnerOf(call).id, call.me.id))
    }

    /** Copies messages the caller can see (direct, or `sourceCommunityId`'s) into the chat with the path's user, an optional comment first. */
    fun forward(call: Call): Any {
        val partner = direct.partnerOf(call)
        val me = call.me.id
        if (!direct.canSend(call, partner.id)) throw ApiError(403, "direct_messages_closed", "This user's inbox is closed")
        val sources = forwardSources(call)
        val clientId = call.string("clientId")
        val conversation = direct.conversationId(call, partner.id) ?: call.store.nextId().also {
            call.store.conversations[direct.pairOf(me, partner.id)] = it
        }
        val comment = call.optString("comment")?.trim().orEmpty()
        val created = buildList {
            if (comment.isNotEmpty()) {
                add(DirectRecord(call.store.nextId(), conversation, me, partner.id, "$clientId:comment", null, null, call.now).also { it.text = comment })
            }
            sources.forEachIndexed { index, source ->
                add(
                    DirectRecord(call.store.nextId(), conversation, me, partner.id, "$clientId:$index", source.mediaId, null, call.now).also {
                        it.text = source.text
                        it.forwardedFromId = source.senderId
                    },
                )
            }
        }
        call.store.directMessages += created
        created.forEach { direct.emitMessage(call, "direct_message", it) }
        return mapOf("messages" to created.map { direct.message(call, it, me) })
    }

    /** The chat's messages with media of one `kind` (media, files, voice), newest first, 30 a page. */
    fun media(call: Call): Any {
        val partner = direct.partnerOf(call)
        val me = call.me.id
        val kind = when (call.query("kind")) {
            "media" -> setOf("", "gif")
            "files" -> setOf("file")
            "voice" -> setOf("voice")
            else -> throw ApiError(400, "validation_error", "kind must be media, files or voice", mapOf("field" to "kind"))
        }
        val beforeId = call.queryLong("beforeId")
        val matching = direct.conversationId(call, partner.id)?.let { direct.visible(call, it, me) }.orEmpty()
            .filter { beforeId == null || it.id < beforeId }
            .mapNotNull { record -> record.mediaId?.let { call.store.media[it] }?.takeIf { it.kind in kind }?.let { record to it } }
            .sortedByDescending { it.first.id }
        return mapOf(
            "items" to matching.take(30).map { (record, media) ->
                val sender = call.store.user(record.senderId)
                linkedMapOf(
                    "messageId" to record.id,
                    "senderId" to record.senderId,
                    "senderName" to sender?.displayName.orEmpty(),
                    "createdAt" to record.createdAt.toString(),
                    "contentType" to media.contentType,
                    "text" to record.text,
                    "fileName" to media.fileName,
                    "sizeBytes" to media.size,
                )
            },
            "hasMore" to (matching.size > 30),
        )
    }

    fun gifTrending(call: Call): Any = gifPage(call, ownGifs(call))

    fun gifSearch(call: Call): Any {
        val query = call.query("q").orEmpty().trim().lowercase()
        return gifPage(call, ownGifs(call).filter { query in it.fileName.lowercase() })
    }

    /** The stand-in keeps no GIF categories. */
    fun gifCategories(@Suppress("UNUSED_PARAMETER") call: Call): Any = emptyList<Any>()

    /** Importing one of the caller's GIFs (its slug is the media id) gives a new media id, kind "gif", for the purpose, serving the same file. */
    fun importGif(call: Call): Any {
        val source = ownGifs(call).firstOrNull { it.id == call.string("slug") }
            ?: throw ApiError(404, "gif_not_found", "No such GIF")
        val id = "media-${call.store.nextId()}"
        call.store.media[id] = MediaRecord(
            id, call.me.id, call.string("purpose"), "gif", source.fileName, source.contentType, source.size, emptyList(), call.now,
            width = source.width, height = source.height,
        )
        call.store.uploads[source.id]?.let { call.store.uploads[id] = it }
        return mapOf("mediaId" to id, "uri" to id, "contentType" to source.contentType, "width" to source.width, "height" to source.height)
    }

    private fun ownGifs(call: Call): List<MediaRecord> =
        call.store.media.values.filter { it.ownerId == call.me.id && it.contentType == "image/gif" && it.kind == "" }
            .sortedByDescending { it.createdAt }

    private fun gifPage(call: Call, gifs: List<MediaRecord>): Any {
        val page = call.queryInt("page", 1).coerceAtLeast(1)
        val perPage = call.queryInt("perPage", 30).coerceIn(1, 50)
        val items = gifs.drop((page - 1) * perPage).take(perPage).map {
            linkedMapOf("id" to 0L, "slug" to it.id, "title" to it.fileName.substringBeforeLast('.'), "previewUrl" to it.id, "previewGifUrl" to it.id)
        }
        return mapOf("items" to items, "page" to page, "hasNext" to (gifs.size > page * perPage))
    }

    /** The caller's finished calls, newest first, 50 a page before `beforeId`. */
    fun callHistory(call: Call): Any {
        val me = call.me.id
        val beforeId = call.queryLong("beforeId")
        return call.store.calls
            .filter { me in listOf(it.callerId, it.calleeId) && it.state == "ended" && (beforeId == null || it.id < beforeId) }
            .sortedByDescending { it.id }
            .take(50)
            .map { record ->
                val peer = call.store.user(if (record.callerId == me) record.calleeId else record.callerId)
                linkedMapOf(
                    "id" to record.id,
                    "outgoing" to (record.callerId == me),
                    "status" to (record.reason ?: record.state),
                    "at" to record.startedAt.toString(),
                    "peerId" to peer?.id.orEmpty(),
                    "peerName" to peer?.displayName.orEmpty(),
                    "peerUsername" to peer?.username.orEmpty(),
                    "peerAvatarId" to peer?.avatarId.orEmpty(),
                    "peerAvatarFrameId" to peer?.avatarFrameId.orEmpty(),
                )
            }
    }
}

/** A message being forwarded: its text and media, and who first wrote it. */
internal class Forwarded(val id: Long, val text: String, val mediaId: String?, val mediaKind: String, val senderId: String)

/** The `messageIds` the caller may forward, oldest first: from `sourceCommunityId`'s chat when given, else from their direct chats. */
internal fun forwardSources(call: Call): List<Forwarded> {
    val me = call.me.id
    val ids = call.body["messageIds"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asLong }.orEmpty()
    if (ids.isEmpty()) throw ApiError(400, "validation_error", "messageIds is required", mapOf("field" to "messageIds"))
    val communityId = call.body["sourceCommunityId"]?.takeUnless { it.isJsonNull }?.asLong
    val sources = if (communityId == null) {
        call.store.directMessages
            .filter { it.id in ids && me in listOf(it.senderId, it.recipientId) && me !in it.hiddenFor }
            .map { Forwarded(it.id, it.text, it.mediaId, mediaKindOf(it.mediaId?.let { key -> call.store.media[key] }), it.forwardedFromId ?: it.senderId) }
    } else {
        call.store.communityMessages
            .filter { it.id in ids && it.communityId == communityId && me !in it.hiddenFor && call.store.community(communityId)?.members?.containsKey(me) == true }
            .map { Forwarded(it.id, it.body, it.mediaId, it.mediaKind, it.forwardedFromId ?: it.senderId) }
    }
    if (sources.size != ids.distinct().size) throw ApiError(404, "message_not_found", "No such message")
    return sources.sortedBy { it.id }
}

/** The community chat's media kind of an upload, as the program sends it with a message. */
private fun mediaKindOf(media: MediaRecord?): String = when {
    media == null -> ""
    media.kind == "voice" -> "voice"
    media.contentType == "image/gif" -> "gif"
    media.contentType.startsWith("video/") -> "video"
    else -> "photo"
}

/** The original sender a forwarded message names. */
internal fun forwardReference(call: Call, userId: String?): Map<String, Any?>? = userId?.let { call.store.user(it) }?.let {
    mapOf("senderId" to it.id, "displayName" to it.displayName, "username" to it.username, "avatarId" to it.avatarId)
}
