/*
 * Treats a costream's last game record as its current game, and current re-checks it on each read.
 * An overdue proposal becomes "expired" and an active game past its duration is finished, so
 * status changes only when a request arrives. Propose refuses while that game is pending or
 * active. Act checks the caller's role and the game's status for the chosen action, then sends a
 * costream_game event to both streams. A tug-of-war vote moves the position by 10 within
 * -100..100, at most once per 500 ms per voter. Reaching either end finishes the game: a negative
 * position wins for the left stream, a positive one for the right, and zero for neither.
 */
package stubs.backend

import java.time.Instant

/**
 * Games between the two hosts of a costream: one host proposes, the other accepts or declines, either
 * cancels. Tug of war is played by everyone watching, each vote pulling ten points to their side;
 * the other kinds are kept as proposed and accepted, and take no moves here.
 */
internal class CostreamGameHandlers {
    fun game(call: Call): Any = snapshot(call, current(call, costreamStream(call)))

    fun propose(call: Call): Any {
        val stream = costreamStream(call)
        if (stream.authorId != call.me.id) throw ApiError(403, "forbidden", "Only the streamer can do this")
        if (current(call, stream)?.status.let { it == "pending" || it == "active" }) throw ApiError(409, "game_running", "A game is already on")
        val kind = call.optString("kind") ?: "tug_of_war"
        if (kind !in KINDS) throw ApiError(400, "validation_error", "No such game", mapOf("field" to "kind"))
        val seconds = (call.body["durationSeconds"]?.takeIf { it.isJsonPrimitive }?.asInt ?: 0).takeIf { it > 0 } ?: 60
        val game = CostreamGameRecord(call.store.nextId(), stream.costreamId, kind, call.me.id, stream.id, stream.partnerStreamId!!, seconds, call.now)
        call.store.costreamGames += game
        return snapshot(call, game)
    }

    /** `accept`/`decline` by the other host, `cancel` by either, `vote` by anyone watching a tug of war. */
    fun act(call: Call): Any {
        val stream = costreamStream(call)
        val game = current(call, stream)?.takeIf { it.id == call.pathLong("gameId") } ?: throw ApiError(404, "game_not_found", "No such game")
        val host = call.me.id == stream.authorId
        when (call.path("action")) {
            "accept", "decline" -> {
                if (!host || call.me.id == game.startedBy) throw ApiError(403, "forbidden", "The other streamer answers")
                if (game.status != "pending") throw ApiError(409, "game_not_pending", "The game is not waiting for an answer")
                if (call.path("action") == "decline") {
                    game.status = "declined"
                } else {
                    game.status = "active"
                    game.startedAt = call.now
                }
            }
            "cancel" -> {
                if (!host) throw ApiError(403, "forbidden", "Only the streamers can do this")
                if (game.status != "pending" && game.status != "active") throw ApiError(409, "game_over", "The game is over")
                game.status = "cancelled"
                game.finishedAt = call.now
            }
            "vote" -> {
                if (game.status != "active") throw ApiError(409, "game_not_active", "The game is not on")
                if (game.kind != "tug_of_war") throw ApiError(409, "not_supported", "This game takes no votes here")
                val last = game.lastVotes[call.me.id]
                if (last != null && last.plusMillis(VOTE_INTERVAL_MS).isAfter(call.now)) throw ApiError(429, "too_fast", "Wait a moment")
                game.lastVotes[call.me.id] = call.now
                game.position = (game.position + if (call.body["choice"]?.asInt == 1) 10 else -10).coerceIn(-100, 100)
                if (game.position == 100 || game.position == -100) finish(game, call.now)
            }
            else -> throw ApiError(404, "not_found", "No such action")
        }
        val event = mapOf("type" to "costream_game", "streamId" to stream.id, "gameId" to game.id)
        call.hub.emitStream(game.leftStreamId, event)
        call.hub.emitStream(game.rightStreamId, event)
        return snapshot(call, game)
    }

    /** A stream in a costream, seen by its host or a watcher. */
    private fun costreamStream(call: Call): StreamRecord {
        val id = call.pathLong("streamId")
        val stream = call.store.streams.firstOrNull { it.id == id } ?: throw ApiError(404, "stream_not_found", "No such stream")
        if (stream.partnerStreamId == null) throw ApiError(409, "no_costream", "No costream")
        return stream
    }

    /** The costream's last game, with the end of its time applied. */
    private fun current(call: Call, stream: StreamRecord): CostreamGameRecord? {
        val game = call.store.costreamGames.lastOrNull { it.costreamId == stream.costreamId } ?: return null
        if (game.status == "pending" && !game.proposalExpiresAt.isAfter(call.now)) game.status = "expired"
        if (game.status == "active" && !game.startedAt!!.plusSeconds(game.durationSeconds.toLong()).isAfter(call.now)) finish(game, call.now)
        return game
    }

    private fun finish(game: CostreamGameRecord, now: Instant) {
        game.status = "finished"
        game.finishedAt = now
        game.winnerStreamId = when {
            game.position < 0 -> game.leftStreamId
            game.position > 0 -> game.rightStreamId
            else -> null
        }
    }

    private fun snapshot(call: Call, game: CostreamGameRecord?): Any = linkedMapOf(
        "game" to game?.let {
            val left = call.store.streams.firstOrNull { s -> s.id == it.leftStreamId }?.let { s -> call.store.user(s.authorId) }
            val right = call.store.streams.firstOrNull { s -> s.id == it.rightStreamId }?.let { s -> call.store.user(s.authorId) }
            linkedMapOf(
                "id" to it.id,
                "costreamId" to it.costreamId,
                "kind" to it.kind,
                "status" to it.status,
                "startedBy" to it.startedBy,
                "leftStreamId" to it.leftStreamId,
                "rightStreamId" to it.rightStreamId,
                "state" to mapOf("position" to it.position, "durationSeconds" to it.durationSeconds),
                "createdAt" to it.createdAt.toString(),
                "updatedAt" to call.now.toString(),
                "proposalExpiresAt" to it.proposalExpiresAt.toString(),
                "startedAt" to it.startedAt?.toString(),
                "endsAt" to it.startedAt?.plusSeconds(it.durationSeconds.toLong())?.toString(),
                "finishedAt" to it.finishedAt?.toString(),
                "winnerStreamId" to it.winnerStreamId,
                "leftName" to left?.displayName.orEmpty(),
                "rightName" to right?.displayName.orEmpty(),
                "leftUserId" to left?.id.orEmpty(),
                "rightUserId" to right?.id.orEmpty(),
            )
        },
        "serverTime" to call.now.toString(),
        "voteIntervalMs" to VOTE_INTERVAL_MS,
    )

    companion object {
        val KINDS = listOf("tug_of_war", "rps", "tic_tac_toe", "gift_battle")
        const val VOTE_INTERVAL_MS = 500L
    }
}
