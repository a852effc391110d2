package stubs.backend

/**
 * One-to-one calls: the callee is rung with `call_invite`, acceptance and every end reach both
 * sides as `call_state`, and signalling is relayed to the other party as `call_signal`.
 */
internal class CallHandlers {
    private val live = setOf("ringing", "active")

    /** A callee already in a live call answers `busy`. */
    fun start(call: Call): Any {
        val me = call.me.id
        val callee = call.store.user(call.string("userId")) ?: throw ApiError(404, "user_not_found", "No such user")
        if (callee.id == me) throw ApiError(400, "validation_error", "You can't call yourself")
        if (call.store.calls.any { it.state in live && (callee.id == it.callerId || callee.id == it.calleeId) }) {
            throw ApiError(409, "busy", "The user is in another call")
        }
        val record = CallRecord(call.store.nextId(), me, callee.id, call.now)
        call.store.calls += record
        call.hub.emit(callee.id, mapOf("type" to "call_invite", "call" to Json.call(call, record)))
        return mapOf("call" to Json.call(call, record), "sessionKey" to "call-${record.id}-$me")
    }

    /** The callee takes the ringing call; both sides learn it is active. */
    fun accept(call: Call): Any {
        val record = own(call)
        val me = call.me.id
        if (record.calleeId != me || record.state != "ringing") {
            throw ApiError(409, "call_not_ringing", "The call isn't ringing")
        }
        record.state = "active"
        record.answeredAt = call.now
        val event = mapOf("type" to "call_state", "call" to Json.call(call, record))
        call.hub.emit(record.callerId, event)
        call.hub.emit(record.calleeId, event)
        return mapOf("call" to Json.call(call, record), "sessionKey" to "call-${record.id}-$me")
    }

    /** The stand-in runs no STUN or TURN server: it names a loopback one, so candidates stay local. */
    fun ice(call: Call): Any {
        own(call)
        return mapOf("iceServers" to listOf(mapOf("urls" to listOf("stun:127.0.0.1:3478"))), "relay" to false)
    }

    /** Offers, answers, candidates and fallbacks go to the other party as `call_signal`. */
    fun signal(call: Call): Any {
        val record = own(call)
        val me = call.me.id
        call.hub.emit(
            if (me == record.callerId) record.calleeId else record.callerId,
            mapOf(
                "type" to "call_signal",
                "callId" to record.id,
                "from" to me,
                "kind" to call.string("kind"),
                "sdp" to call.optString("sdp"),
                "candidate" to call.optString("candidate"),
                "sdpMid" to call.optString("sdpMid"),
                "sdpMLineIndex" to (call.body["sdpMLineIndex"]?.asInt ?: 0),
            ),
        )
        return Unit
    }

    /** Keeps the caller's own link state and answers the other side's; an ended call is gone (410). */
    fun beat(call: Call): Any {
        val record = own(call)
        if (record.state !in live) throw ApiError(410, "call_ended", "The call has ended")
        val me = call.me.id
        record.links[me] =
            CallLink(call.string("link"), call.optString("media").orEmpty(), call.bool("muted"), call.bool("deafened"))
        val peer = record.links[if (me == record.callerId) record.calleeId else record.callerId]
        return mapOf(
            "peerLink" to (peer?.link ?: "connecting"),
            "peerMedia" to peer?.media,
            "peerMuted" to (peer?.muted ?: false),
            "peerDeafened" to (peer?.deafened ?: false),
        )
    }

    fun decline(call: Call): Any {
        val record = own(call)
        if (record.calleeId != call.me.id || record.state != "ringing") {
            throw ApiError(409, "call_not_ringing", "The call isn't ringing")
        }
        finish(call, record, "declined")
        return Unit
    }

    /** The caller ending an unanswered call leaves it missed for the callee; an ended call stays as it is. */
    fun end(call: Call): Any {
        val record = own(call)
        if (record.state in live) finish(call, record, if (record.state == "ringing") "missed" else "ended")
        return Unit
    }

    private fun own(call: Call): CallRecord {
        val id = call.pathLong("callId")
        return call.store.calls.firstOrNull { it.id == id && call.me.id in setOf(it.callerId, it.calleeId) }
            ?: throw ApiError(404, "call_not_found", "No such call")
    }

    private fun finish(call: Call, record: CallRecord, reason: String) {
        record.state = "ended"
        record.reason = reason
        val event = mapOf("type" to "call_state", "call" to Json.call(call, record))
        call.hub.emit(record.callerId, event)
        call.hub.emit(record.calleeId, event)
    }
}
