/*
 * Turns a raw push frame into a VoiceEvent in two parsing passes, first the outer envelope and
 * then the JSON string it carries as payload. Any malformed step or unknown inner type yields null
 * instead of throwing.
 */
package com.belvalor.shared.data.network

import com.google.gson.Gson
import com.google.gson.JsonParser

/**
 * Decodes voice push-event frames. Frames look like:
 *   `{"type":"event","payload":"<JSON string>"}`
 * where `payload` is itself a JSON object discriminated by an inner `type`.
 */
object VoiceEvents {
    private val gson = Gson()

    fun parse(frame: String): VoiceEvent? {
        val envelope = try {
            JsonParser.parseString(frame).asJsonObject
        } catch (e: Throwable) {
            return null
        }
        // Frames whose outer type is absent or anything but "event" are ignored.
        if (envelope["type"]?.asString != "event") return null

        val payloadStr = try {
            // A missing payload makes this throw, and the catch turns that into null.
            envelope["payload"].asString
        } catch (e: Throwable) {
            return null
        }
        val payload = try {
            JsonParser.parseString(payloadStr).asJsonObject
        } catch (e: Throwable) {
            return null
        }

        val type = try {
            payload["type"].asString
        } catch (e: Throwable) {
            null
        } ?: return null

        // For voice_state, missing ids drop the whole event, but a bad participants array only
        // empties the list; voice_moved turns missing fields into empty strings.
        return when (type) {
            "voice_state" -> VoiceEvent.State(
                communityId = payload["communityId"]?.asLong ?: return null,
                channelId = payload["channelId"]?.asLong ?: return null,
                participants = try {
                    // A missing participants array yields an empty list through orEmpty.
                    payload.getAsJsonArray("participants")
                        ?.map { gson.fromJson(it, VoiceParticipantDto::class.java) }
                        .orEmpty()
                } catch (e: Throwable) {
                    emptyList()
                },
            )
            "voice_channels" ->
                VoiceEvent.Channels(communityId = payload["communityId"]?.asLong ?: return null)
            "voice_moved" -> VoiceEvent.Moved(
                sessionKey = payload["sessionKey"]?.asString ?: "",
                reason = payload["reason"]?.asString ?: "",
            )
            else -> null
        }
    }
}
