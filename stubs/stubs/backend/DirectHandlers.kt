/*
 * Finds a conversation in store.conversations under the pair of ids ordered by pairOf, so both
 * sides get the same id; send creates that id on the first message. All messages share one list
 * that visible filters per viewer by hiddenFor. Deleting for oneself therefore only hides records,
 * while deleting for everyone removes them. A block in either direction stops sending, and policy
 * tells which side set it. Read marks keep the highest message id read per conversation and
 * reader. A message counts as read once that mark reaches its id, and chats counts the partner's
 * messages above the caller's mark as unread. A repeat send with the same clientId returns the
 * stored message.
 */
package stubs.backend

/**
 * Direct chats: one conversation per pair of accounts, addressed by the partner's user id. New,
 * edited and deleted messages, read marks and typing go to the other side's sockets (and the
 * sender's other devices) as `direct_message`, `direct_message_updated`,
 * `direct_messages_deleted`, `direct_read` and `direct_typing`.
 */
internal class DirectHandlers {
    /** The caller's conversations with at least one visible message, latest activity first. */
    fun chats(call: Call): Any {
        val me = call.me.id
        return call.store.conversations
            .filterKeys { me in it.toList() }
            .mapNotNull { (pair, id) ->
                val partner = call.store.user(if (pair.first == me) pair.second else pair.first) ?: return@mapNotNull null
                val visible = visible(call, id, me)
                val last = visible.lastOrNull() ?: return@mapNotNull null
                val read = call.store.directReads[id to me] ?: 0L
                linkedMapOf(
                    "id" to id,
                    "partner" to user(call, partner),
                    "lastMessage" to message(call, last, me),
                    "unreadCount" to visible.count { it.senderId != me && it.id > read },
                    "updatedAt" to last.createdAt.toString(),
                    "pinned" to false,
                    "muted" to false,
                    "canSend" to canSend(call, partner.id),
                    "messagePolicy" to policy(call, partner.id),
                )
            }
            .sortedByDescending { it["updatedAt"] as String }
    }

    fun partner(call: Call): Any = user(call, partnerOf(call))

    /** A page of messages, newest last, older than `beforeId` when given. */
    fun messages(call: Call): Any {
        val partner = partnerOf(call)
        val me = call.me.id
        val limit = call.queryInt("limit", 30).coerceIn(1, 100)
        val beforeId = call.queryLong("beforeId")
        val older = conversationId(call, partner.id)?.let { id -> visible(call, id, me) }.orEmpty()
            .filter { beforeId == null || it.id < beforeId }
        return linkedMapOf(
            "partner" to user(call, partner),
            "messages" to older.takeLast(limit).map { message(call, it, me) },
            "hasMore" to (older.size > limit),
            "canSend" to canSend(call, partner.id),
            "messagePolicy" to policy(call, partner.id),
            "pinned" to pinned(call, partner.id, me),
        )
    }

    /** A resend with the same clientId returns the stored message instead of a second one. */
    fun send(call: Call): Any {
        val partner = partnerOf(call)
        val me = call.me.id
        if (!canSend(call, partner.id)) throw ApiError(403, "direct_messages_closed", "This user's inbox is closed")
        val text = call.optString("text").orEmpty().trim()
        val mediaId = call.optString("mediaId")?.takeIf { it.isNotEmpty() }
        if (text.isEmpty() && mediaId == null) throw ApiError(400, "invalid_direct_message", "A message needs text or media")
        if (mediaId != null && call.store.media[mediaId]?.ownerId != me) throw ApiError(400, "invalid_media", "No such upload")
        val clientId = call.string("clientId")
        val conversation = conversationId(call, partner.id) ?: call.store.nextId().also {
            call.store.conversations[pairOf(me, partner.id)] = it
        }
        call.store.directMessages.firstOrNull { it.conversationId == conversation && it.senderId == me && it.clientId == clientId }
            ?.let { return message(call, it, me) }
        val replyTo = call.body["replyToMessageId"]?.takeUnless { it.isJsonNull }?.asLong
        if (replyTo != null && visible(call, conversation, me).none { it.id == replyTo }) {
            throw ApiError(404, "message_not_found", "No such message")
        }
        val record = DirectRecord(call.store.nextId(), conversation, me, partner.id, clientId, mediaId, replyTo, call.now)
        record.text = text
        call.store.directMessages += record
        emitMessage(call, "direct_message", record)
        return message(call, record, me)
    }

    /** Only the sender edits, and only text. */
    fun edit(call: Call): Any {
        val record = own(call)
        val text = call.string("text").trim()
        if (text.isEmpty()) throw ApiError(400, "invalid_direct_message", "A message needs text or media")
        record.text = text
        record.editedAt = call.now
        emitMessage(call, "direct_message_updated", record)
        return message(call, record, call.me.id)
    }

    fun react(call: Call): Any {
        val record = record(call)
        record.reactions[call.me.id] = call.string("reaction")
        emitMessage(call, "direct_message_updated", record)
        return message(call, record, call.me.id)
    }

    fun unreact(call: Call): Any {
        val record = record(call)
        record.reactions -= call.me.id
        emitMessage(call, "direct_message_updated", record)
        return message(call, record, call.me.id)
    }

    /** For everyone only the caller's own messages; for oneself any message of the chat. */
    fun delete(call: Call): Any {
        val partner = partnerOf(call)
        val me = call.me.id
        val conversation = conversationId(call, partner.id) ?: throw ApiError(404, "message_not_found", "No such message")
        val ids = call.body["messageIds"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asLong }.orEmpty()
        val everyone = call.bool("forEveryone")
        val records = visible(call, conversation, me).filter { it.id in ids }
        if (records.size != ids.size) throw ApiError(404, "message_not_found", "No such message")
        if (everyone && records.any { it.senderId != me }) throw ApiError(403, "forbidden", "Only your own messages")
        val event = mapOf("type" to "direct_messages_deleted", "conversationId" to conversation, "messageIds" to ids)
        if (everyone) {
            call.store.directMessages -= records.toSet()
            call.hub.emit(partner.id, event)
        } else {
            records.forEach { it.hiddenFor += me }
        }
        call.hub.emit(me, event)
        return Unit
    }

    /** Read marks only move forward; the partner learns of them through `direct_read`. */
    fun read(call: Call): Any {
        val partner = partnerOf(call)
        val me = call.me.id
        val conversation = conversationId(call, partner.id) ?: return mapOf("lastReadMessageId" to 0L)
        val last = maxOf(call.store.directReads[conversation to me] ?: 0L, call.body["messageId"]?.asLong ?: 0L)
        call.store.directReads[conversation to me] = last
        call.hub.emit(
            partner.id,
            mapOf("type" to "direct_read", "conversationId" to conversation, "readerId" to me, "lastReadMessageId" to last),
        )
        return mapOf("lastReadMessageId" to last)
    }

    fun typing(call: Call): Any {
        val partner = partnerOf(call)
        call.hub.emit(partner.id, mapOf("type" to "direct_typing", "userId" to call.me.id, "typing" to call.bool("typing")))
        return Unit
    }

    /** The names the caller gave other accounts; an account without one keeps its display name. */
    fun contactNames(call: Call): Any {
        val me = call.me.id
        val names = call.store.contactNames.filterKeys { it.first == me }
            .mapNotNull { (key, name) -> call.store.user(key.second)?.let { mapOf("userId" to it.id, "name" to name, "realName" to it.displayName) } }
        return mapOf("names" to names)
    }

    /** An empty name removes the contact name. */
    fun setContactName(call: Call): Any {
        val user = call.store.user(call.path("userId")) ?: throw ApiError(404, "user_not_found", "No such user")
        val name = call.string("name").trim()
        if (name.isEmpty()) call.store.contactNames -= call.me.id to user.id else call.store.contactNames[call.me.id to user.id] = name
        return contactNames(call)
    }

    /** The conversation's pinned messages the viewer still sees, in pin order. */
    fun pinned(call: Call, partnerId: String, viewerId: String): List<Map<String, Any?>> {
        val conversation = conversationId(call, partnerId) ?: return emptyList()
        val visible = visible(call, conversation, viewerId).associateBy { it.id }
        return call.store.directPins[conversation].orEmpty().mapNotNull { visible[it] }.map { message(call, it, viewerId) }
    }

    fun unblock(call: Call): Any = setBlocked(call, false)

    private fun setBlocked(call: Call, blocked: Boolean): Any {
        val partner = partnerOf(call)
        if (partner.id == call.me.id) throw ApiError(400, "validation_error", "You cannot block yourself")
        if (blocked) call.store.blocks += call.me.id to partner.id else call.store.blocks -= call.me.id to partner.id
        call.hub.emit(call.me.id, mapOf("type" to "dm_block_changed", "userId" to partner.id))
        call.hub.emit(partner.id, mapOf("type" to "dm_block_changed", "userId" to call.me.id))
        return Unit
    }

    fun blockRelations(call: Call): Any {
        val me = call.me.id
        return mapOf(
            "blockedByMe" to call.store.blocks.filter { it.first == me }.mapNotNull { call.store.user(it.second)?.username },
            "blockedMe" to call.store.blocks.filter { it.second == me }.mapNotNull { call.store.user(it.first)?.username },
        )
    }

    fun emitMessage(call: Call, type: String, record: DirectRecord) {
        for (userId in listOf(record.senderId, record.recipientId).distinct()) {
            if (userId in record.hiddenFor) continue
            call.hub.emit(userId, mapOf("type" to type, "message" to message(call, record, userId)))
        }
    }

    fun partnerOf(call: Call): User =
        call.store.user(call.path("userId")) ?: throw ApiError(404, "user_not_found", "No such user")

    fun canSend(call: Call, partnerId: String): Boolean =
        (call.me.id to partnerId) !in call.store.blocks && (partnerId to call.me.id) !in call.store.blocks

    private fun policy(call: Call, partnerId: String): String = when {
        (call.me.id to partnerId) in call.store.blocks -> "blocked_by_me"
        (partnerId to call.me.id) in call.store.blocks -> "blocked"
        else -> "everyone"
    }

    fun pairOf(a: String, b: String) = if (a < b) a to b else b to a

    fun conversationId(call: Call, partnerId: String): Long? = call.store.conversations[pairOf(call.me.id, partnerId)]

    fun visible(call: Call, conversationId: Long, viewerId: String): List<DirectRecord> =
        call.store.directMessages.filter { it.conversationId == conversationId && viewerId !in it.hiddenFor }

    fun record(call: Call): DirectRecord {
        val partner = partnerOf(call)
        val id = call.pathLong("messageId")
        val conversation = conversationId(call, partner.id)
        return call.store.directMessages.firstOrNull { it.id == id && it.conversationId == conversation && call.me.id !in it.hiddenFor }
            ?: throw ApiError(404, "message_not_found", "No such message")
    }

    private fun own(call: Call): DirectRecord =
        record(call).takeIf { it.senderId == call.me.id } ?: throw ApiError(403, "forbidden", "Only your own messages")

    private fun user(call: Call, user: User): Map<String, Any?> = linkedMapOf(
        "userId" to user.id,
        "displayName" to user.displayName,
        "username" to user.username,
        "avatarId" to user.avatarId,
        "avatarUri" to Json.uploaded(call.store, user.avatarId),
        "avatarFrameId" to user.avatarFrameId,
        "role" to user.role,
        "isOnline" to call.hub.isOnline(user.id),
        "lastSeenAt" to "",
        "birthdayToday" to false,
    )

    /** A DirectMessage as [viewerId] sees it. */
    fun message(call: Call, record: DirectRecord, viewerId: String): Map<String, Any?> {
        val reader = if (record.senderId == record.recipientId) record.senderId else record.recipientId
        val reply = record.replyToId?.let { id -> call.store.directMessages.firstOrNull { it.id == id } }
        val media = record.mediaId?.let { call.store.media[it] }
        return linkedMapOf(
            "id" to record.id,
            "conversationId" to record.conversationId,
            "senderId" to record.senderId,
            "text" to record.text,
            "mediaId" to record.mediaId,
            "mediaType" to media?.contentType,
            "mediaUri" to record.mediaId?.let { "${call.origin}api/v1/media?key=" + java.net.URLEncoder.encode(it, "UTF-8") },
            "mediaWidth" to (media?.width ?: 0),
            "mediaHeight" to (media?.height ?: 0),
            "voice" to media?.takeIf { it.kind == "voice" }?.let { mapOf("durationMs" to it.durationMs, "waveform" to it.waveform) },
            "file" to media?.takeIf { it.kind == "file" }?.let { mapOf("name" to it.fileName, "sizeBytes" to it.size) },
            "forwardedFrom" to forwardReference(call, record.forwardedFromId),
            "createdAt" to record.createdAt.toString(),
            "editedAt" to record.editedAt?.toString(),
            "isMine" to (record.senderId == viewerId),
            "isRead" to ((call.store.directReads[record.conversationId to reader] ?: 0L) >= record.id),
            "replyTo" to reply?.let {
                mapOf(
                    "id" to it.id,
                    "senderId" to it.senderId,
                    "displayName" to call.store.user(it.senderId)?.displayName.orEmpty(),
                    "text" to it.text,
                )
            },
            "reactions" to record.reactions.values.groupingBy { it }.eachCount()
                .map { (emoji, count) -> mapOf("reaction" to emoji, "count" to count) },
            "myReaction" to record.reactions[viewerId].orEmpty(),
            "gift" to call.store.directGifts[record.id],
            "worldInvite" to record.worldInvite?.let { invite -> invite + ("open" to call.store.worlds.any { it.id == invite["roomId"] }) },
        )
    }
}
