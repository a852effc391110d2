/*
 * Stateless helpers for live-stream data: they turn a local start time into a future ISO instant
 * and derive RTMP publishing details from a LiveStream. buildRtmpUrl prefers the stream's full
 * rtmpUrl and only joins server and key when that is blank.
 */
package com.belvalor.desktop.app.stream

import com.belvalor.shared.domain.model.LiveStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

object StreamUtils {
    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every call.
     */
    private val dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    /**
     * Parses a "dd.MM.yyyy HH:mm" time in [zone] and returns the ISO-8601 instant only when it is
     * strictly after [now]; null for malformed or past input.
     */
    fun parseStartedAfter(text: String, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String? {
        return try {
            val instant = LocalDateTime.parse(text.trim(), dateFormat).atZone(zone).toInstant()
            instant.takeIf { it.isAfter(now) }?.toString()
        } catch (_: DateTimeParseException) {
            null
        }
    }

    fun rtmpEndpoint(stream: LiveStream): Pair<String, String> {
        return (stream.rtmpServerUrl.orEmpty()) to (stream.streamKey.orEmpty())
    }

    fun buildRtmpUrl(stream: LiveStream): String? {
        val full = stream.rtmpUrl
        if (!full.isNullOrBlank()) return full
        val server = stream.rtmpServerUrl
        if (server.isNullOrBlank()) return null
        val key = stream.streamKey
        if (key.isNullOrBlank()) return null
        return "${server.trimEnd('/')}/$key"
    }

    fun isLiveForUser(stream: LiveStream, userId: String): Boolean {
        // A scheduled stream never counts as live here, even when its status is "live".
        return stream.authorUserId == userId && stream.status == "live" && !stream.isScheduled
    }
}
