package stubs.backend

import java.time.Instant

/** What happens in a live stream around its chat: gifts, polls, the host's viewer moderation and costreams. */
internal class StreamRoomHandlers {
    fun giftShop(call: Call): Any = linkedMapOf(
        "gifts" to call.store.giftShop.map { giftJson(call, it) },
        "balance" to call.me.coins,
        "commissionPercent" to call.store.giftCommissionPercent,
    )

    /**
     * A shop gift (`giftCode`) or plain coins (`amount`) to the host of a live stream: the price comes
     * off the sender's coins, refused when the balance can't cover it, and the host gets it less the
     * commission.
     */
    fun sendGift(call: Call): Any {
        val stream = liveStream(call)
        val me = call.me
        val code = call.optString("giftCode").orEmpty()
        val price = if (code.isNotEmpty()) {
            call.store.giftShop.firstOrNull { it.code == code }?.price ?: throw ApiError(404, "unknown_gift", "No such gift")
        } else {
            call.body["amount"]?.takeIf { it.isJsonPrimitive }?.asInt?.takeIf { it > 0 }
                ?: throw ApiError(400, "validation_error", "giftCode or amount is required", mapOf("field" to "amount"))
        }
        if (stream.authorId == me.id) throw ApiError(400, "own_stream", "You can't gift your own stream")
        if (me.coins < price) throw ApiError(402, "insufficient_coins", "Not enough coins", mapOf("balance" to me.coins, "price" to price))
        val host = call.store.user(stream.authorId) ?: throw ApiError(404, "stream_not_found", "No such stream")
        val payout = price - price * call.store.giftCommissionPercent / 100
        me.coins -= price
        host.coins += payout
        call.store.giftsSent[me.id] = (call.store.giftsSent[me.id] ?: 0) + 1
        stream.coinsEarned += payout
        val record = StreamGiftRecord(call.store.nextId(), me.id, code, price, call.now)
        stream.gifts += record
        call.hub.emitStream(
            stream.id,
            linkedMapOf(
                "type" to "stream_gift",
                "streamId" to stream.id,
                "amount" to price,
                "streamCoinsEarned" to stream.coinsEarned,
                "giftCode" to code,
                "streamGifts" to stream.gifts.size.toLong(),
                "senderUserId" to me.id,
                "senderDisplayName" to me.displayName,
                "senderUsername" to me.username,
                "createdAt" to call.now.toString(),
            ),
        )
        return linkedMapOf(
            "giftId" to record.id,
            "amount" to price,
            "balance" to me.coins,
            "streamCoinsEarned" to stream.coinsEarned,
            "giftCode" to code,
            "streamGifts" to stream.gifts.size.toLong(),
            "message" to null,
        )
    }

    /** The stream's shop gifts grouped by sender and gift, the latest first. */
    fun streamGifts(call: Call): Any {
        val stream = call.store.streams.firstOrNull { it.id == call.pathLong("streamId") }
            ?: throw ApiError(404, "stream_not_found", "No such stream")
        val groups = stream.gifts.filter { it.code.isNotEmpty() }.groupBy { it.senderId to it.code }
        return linkedMapOf(
            "items" to groups.map { (key, gifts) ->
                val sender = call.store.user(key.first)
                linkedMapOf(
                    "senderUserId" to key.first,
                    "senderDisplayName" to sender?.displayName.orEmpty(),
                    "senderUsername" to sender?.username.orEmpty(),
                    "senderAvatarId" to sender?.avatarId.orEmpty(),
                    "count" to gifts.size,
                    "lastAt" to gifts.last().createdAt.toString(),
                    "gift" to call.store.giftShop.firstOrNull { it.code == key.second }?.let { giftJson(call, it) },
                )
            }.sortedByDescending { it["lastAt"] as String },
            "totalGifts" to stream.gifts.size,
            "isAuthor" to (stream.authorId == call.me.id),
        )
    }

    /** The stream's last poll, or null. */
    fun poll(call: Call): Any? {
        val stream = call.store.streams.firstOrNull { it.id == call.pathLong("streamId") }
            ?: throw ApiError(404, "stream_not_found", "No such stream")
        return stream.poll?.let { pollBody(stream, it, call.me.id) }
    }

    fun createPoll(call: Call): Any {
        val stream = ownStream(call)
        if (stream.status != "live") throw ApiError(409, "stream_not_live", "The stream is not live")
        if (stream.poll?.let { !it.closed && it.endsAt.isAfter(call.now) } == true) throw ApiError(409, "poll_open", "A poll is already open")
        val question = call.string("question").trim()
        val options = call.body["options"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        if (question.isEmpty() || options.size !in 2..6) {
            throw ApiError(400, "validation_error", "A question and 2 to 6 options are required", mapOf("field" to "options"))
        }
        val seconds = call.body["durationSec"]?.takeIf { it.isJsonPrimitive }?.asLong?.coerceIn(10, 3600) ?: 120
        val poll = StreamPollRecord(call.store.nextId(), question, options, call.now.plusSeconds(seconds))
        stream.poll = poll
        return announce(call, stream, poll)
    }

    fun closePoll(call: Call): Any {
        val stream = ownStream(call)
        val poll = stream.poll ?: throw ApiError(404, "poll_not_found", "No poll")
        poll.closed = true
        return announce(call, stream, poll)
    }

    /** One vote a viewer while the poll is open. */
    fun vote(call: Call): Any {
        val stream = liveStream(call)
        val poll = stream.poll?.takeIf { it.id == call.body["pollId"]?.asLong } ?: throw ApiError(404, "poll_not_found", "No such poll")
        if (poll.closed || !poll.endsAt.isAfter(call.now)) throw ApiError(409, "poll_closed", "The poll is closed")
        if (call.me.id in poll.votes) throw ApiError(409, "already_voted", "You have voted")
        val option = call.body["option"]?.asInt ?: -1
        if (option !in poll.options.indices) throw ApiError(400, "validation_error", "No such option", mapOf("field" to "option"))
        poll.votes[call.me.id] = option
        return announce(call, stream, poll)
    }

    /** `durationHours` null mutes until unmuted. */
    fun mute(call: Call): Any {
        val stream = ownStream(call)
        val userId = call.string("userId")
        val hours = call.body["durationHours"]?.takeIf { it.isJsonPrimitive }?.asLong
        stream.mutedUntil[userId] = hours?.let { call.now.plusSeconds(it * 3600) } ?: Instant.MAX
        return Unit
    }

    fun unmute(call: Call): Any {
        ownStream(call).mutedUntil -= call.path("userId")
        return Unit
    }

    /** The viewer leaves this stream; they may come back. */
    fun kick(call: Call): Any = remove(call, "kick")

    /** The viewer leaves and may no more watch or chat on the host's streams. */
    fun block(call: Call): Any {
        remove(call, "block")
        call.store.streamBlocks += call.me.id to call.string("userId")
        return Unit
    }

    fun unblock(call: Call): Any {
        call.store.streamBlocks -= ownStream(call).authorId to call.path("userId")
        return Unit
    }

    /** The viewers the caller blocked from their streams. */
    fun myBlocks(call: Call): Any = call.store.streamBlocks.filter { it.first == call.me.id }.mapNotNull { call.store.user(it.second) }.map {
        linkedMapOf("userId" to it.id, "displayName" to it.displayName, "username" to it.username, "avatarId" to it.avatarId)
    }

    fun removeMyBlock(call: Call): Any = Unit.also { call.store.streamBlocks -= call.me.id to call.path("userId") }

    fun costreamSettings(call: Call): Any = costreamBody(call)

    fun updateCostreamSettings(call: Call): Any {
        if (call.bool("allowRequests")) call.store.costreamOpen += call.me.id else call.store.costreamOpen -= call.me.id
        return costreamBody(call)
    }

    /** Others' live streams whose hosts take costream requests. */
    fun costreamCandidates(call: Call): Any = call.store.streams
        .filter { it.status == "live" && it.authorId != call.me.id && it.authorId in call.store.costreamOpen && it.partnerStreamId == null }
        .map { Json.stream(call, it, call.me.id) }

    /** The caller, live themselves, asks the host of the stream to costream. */
    fun requestCostream(call: Call): Any {
        val stream = liveStream(call)
        val mine = call.store.streams.firstOrNull { it.authorId == call.me.id && it.status == "live" }
            ?: throw ApiError(409, "stream_not_live", "Go live first")
        if (stream.authorId !in call.store.costreamOpen) throw ApiError(403, "costream_closed", "This streamer takes no costream requests")
        if (stream.partnerStreamId != null || mine.partnerStreamId != null) throw ApiError(409, "costream_busy", "Already in a costream")
        val request = call.store.costreamRequests.firstOrNull { it.streamId == stream.id && it.fromStreamId == mine.id }
            ?: CostreamRequestRecord(call.store.nextId(), stream.id, mine.id, call.me.id, call.now).also { call.store.costreamRequests += it }
        call.hub.emitStream(
            stream.id,
            linkedMapOf(
                "type" to "costream_request",
                "streamId" to stream.id,
                "requestId" to request.id,
                "fromStreamId" to mine.id,
                "fromUserId" to call.me.id,
                "fromUsername" to call.me.username,
                "fromDisplayName" to call.me.displayName,
            ),
        )
        return mapOf("requestId" to request.id)
    }

    fun costreamRequests(call: Call): Any {
        val stream = ownStream(call)
        return call.store.costreamRequests.filter { it.streamId == stream.id }.map {
            val from = call.store.user(it.fromUserId)
            linkedMapOf(
                "id" to it.id,
                "fromStreamId" to it.fromStreamId,
                "fromUserId" to it.fromUserId,
                "fromUsername" to from?.username,
                "fromDisplayName" to from?.displayName,
                "createdAt" to it.createdAt.toString(),
            )
        }
    }

    fun acceptCostream(call: Call): Any {
        val stream = ownStream(call)
        val request = costreamRequest(call, stream)
        val partner = call.store.streams.firstOrNull { it.id == request.fromStreamId && it.status == "live" }
            ?: throw ApiError(409, "stream_not_live", "The other stream has ended")
        if (stream.partnerStreamId != null || partner.partnerStreamId != null) throw ApiError(409, "costream_busy", "Already in a costream")
        call.store.costreamRequests.removeAll { it.streamId == stream.id || it.fromStreamId == partner.id }
        val costreamId = call.store.nextId()
        for ((one, other) in listOf(stream to partner, partner to stream)) {
            one.costreamId = costreamId
            one.partnerStreamId = other.id
            one.costreamHost = one === stream
            call.hub.emitStream(one.id, mapOf("type" to "costream_started", "streamId" to one.id, "requestId" to request.id))
        }
        return mapOf("costreamId" to costreamId)
    }

    fun declineCostream(call: Call): Any {
        val stream = ownStream(call)
        val request = costreamRequest(call, stream)
        call.store.costreamRequests -= request
        call.hub.emitStream(request.fromStreamId, mapOf("type" to "costream_declined", "streamId" to request.fromStreamId, "requestId" to request.id))
        return mapOf("declined" to true)
    }

    /** Either side ends the costream; both streams go on alone. */
    fun endCostream(call: Call): Any {
        val stream = ownStream(call)
        val partner = call.store.streams.firstOrNull { it.id == stream.partnerStreamId } ?: throw ApiError(409, "no_costream", "No costream")
        for (one in listOf(stream, partner)) {
            one.partnerStreamId = null
            one.costreamHost = false
            call.hub.emitStream(one.id, mapOf("type" to "costream_ended", "streamId" to one.id))
        }
        return mapOf("ended" to true)
    }

    private fun costreamRequest(call: Call, stream: StreamRecord): CostreamRequestRecord {
        val id = call.pathLong("requestId")
        return call.store.costreamRequests.firstOrNull { it.id == id && it.streamId == stream.id }
            ?: throw ApiError(404, "request_not_found", "No such request")
    }

    private fun costreamBody(call: Call): Any {
        val live = call.store.streams.firstOrNull { it.authorId == call.me.id && it.status == "live" }
        return linkedMapOf("allowRequests" to (call.me.id in call.store.costreamOpen), "liveStreamId" to live?.id, "liveSourceType" to live?.sourceType)
    }

    private fun remove(call: Call, kind: String): Any {
        val stream = ownStream(call)
        val userId = call.string("userId")
        stream.viewers -= userId
        call.hub.emitStream(stream.id, mapOf("type" to "viewer_removed", "userId" to userId, "kind" to kind, "reason" to call.optString("reason").orEmpty()))
        return Unit
    }

    /** Watchers get the poll without anyone's vote; the caller gets theirs. */
    private fun announce(call: Call, stream: StreamRecord, poll: StreamPollRecord): Any {
        call.hub.emitStream(stream.id, mapOf("type" to "poll", "poll" to pollBody(stream, poll, null)))
        return pollBody(stream, poll, call.me.id)
    }

    private fun pollBody(stream: StreamRecord, poll: StreamPollRecord, viewerId: String?): Map<String, Any?> = linkedMapOf(
        "id" to poll.id,
        "streamId" to stream.id,
        "question" to poll.question,
        "options" to poll.options.mapIndexed { index, text -> mapOf("text" to text, "votes" to poll.votes.values.count { it == index }) },
        "total" to poll.votes.size,
        "endsAt" to poll.endsAt.toString(),
        "closed" to poll.closed,
        "myVote" to (viewerId?.let { poll.votes[it] } ?: -1),
    )
}
