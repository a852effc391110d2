package stubs.backend

/**
 * One-to-one calls: the callee is rung with `call_invite`, and every end of a call reaches both
 * sides as `call_state`.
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
