/*
 * Turns a JSON text frame into a CallEvent, or null when it cannot. The frame must be an object
 * whose type is "event" and whose payload is a JSON string, which is parsed a second time. The
 * inner type then picks the event. Any parse failure yields null rather than an exception.
 */
package com.belvalor.shared.data.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object CallEvents {
    private val gson = Gson()

    fun parse(frame: String): CallEvent? {
        val envelope = runCatching { JsonParser.parseString(frame).asJsonObject }.getOrNull() ?: return null
        if (runCatching { envelope.get("type").asString }.getOrNull() != "event") return null
        // The payload is read as a string, so a nested object here returns null.
        val raw = runCatching { envelope.get("payload").asString }.getOrNull() ?: return null
        val payload = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: return null
        val type = payload.string("type")
        if (type == "call_signal") {
            // Missing fields fall back to blank or 0 through the helpers, so the result is kept
            // only when callId is positive and kind is non-blank.
            return CallEvent.Signal(
                callId = payload.long("callId"),
                from = payload.string("from"),
                kind = payload.string("kind"),
                sdp = payload.string("sdp"),
                candidate = payload.string("candidate"),
                sdpMid = payload.string("sdpMid"),
                sdpMLineIndex = payload.long("sdpMLineIndex").toInt(),
            ).takeIf { it.callId > 0 && it.kind.isNotBlank() }
        }
        if (type == "call_link") {
            return CallEvent.Link(
                callId = payload.long("callId"),
                userId = payload.string("userId"),
                link = payload.string("link"),
                muted = runCatching { payload.get("muted").asBoolean }.getOrDefault(false),
                deafened = runCatching { payload.get("deafened").asBoolean }.getOrDefault(false),
            ).takeIf { it.callId > 0 }
        }
        // An absent or unmappable call object returns null before the type is matched, and unknown
        // types still end as null.
        val call = runCatching {
            gson.fromJson(payload.getAsJsonObject("call"), CallInfoDto::class.java)
        }.getOrNull() ?: return null
        return when (type) {
            "call_invite" -> CallEvent.Invite(call)
            "call_state" -> CallEvent.State(call)
            else -> null
        }
    }

    private fun JsonObject.string(key: String): String = runCatching { get(key)?.asString }.getOrNull().orEmpty()
    private fun JsonObject.long(key: String): Long = runCatching { get(key)?.asLong }.getOrNull() ?: 0L
}
