/*
 * Checks three StreamUtils helpers on streams built with fixed values: schedule parsing, the
 * publish address and whether a stream is live for a given user.
 */
package com.belvalor.desktop.app.stream

import com.belvalor.shared.domain.model.LiveStream
import java.time.Instant
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StreamUtilsTest {

    /**
     * Builds a minimal stream owned by "me"; only the status and the three publish fields vary.
     */
    private fun stream(
        status: String = "live",
        rtmpUrl: String? = null,
        server: String? = null,
        key: String? = null,
    ) = LiveStream(
        id = 1, authorUserId = "me", authorDisplayName = "", authorUsername = "", authorAvatarId = "",
        title = "t", description = "", status = status, playbackUrl = "", watchUrl = "", startedAt = "",
        streamKey = key, rtmpServerUrl = server, rtmpUrl = rtmpUrl,
    )

    /**
     * With now at 10:00 UTC, a padded day.month.year 12:30 input is trimmed and returned as an ISO
     * instant. 10:00 itself is not ahead and gives null, and the year-first form is rejected.
     */
    @Test
    fun `a schedule time counts only when it parses and lies ahead`() {
        val now = Instant.parse("2026-03-01T10:00:00Z")
        assertEquals("2026-03-01T12:30:00Z", StreamUtils.parseStartedAfter(" 01.03.2026 12:30 ", now, ZoneOffset.UTC))
        assertNull(StreamUtils.parseStartedAfter("01.03.2026 10:00", now, ZoneOffset.UTC))
        assertNull(StreamUtils.parseStartedAfter("2026-03-01 12:30", now, ZoneOffset.UTC))
    }

    /**
     * A full rtmpUrl wins over server and key. Otherwise server and key are joined with one slash
     * even when the server ends in one, and a blank key gives null.
     */
    @Test
    fun `the publish address is the full url or server and key joined`() {
        assertEquals("rtmp://a/live/k", StreamUtils.buildRtmpUrl(stream(rtmpUrl = "rtmp://a/live/k", server = "rtmp://x", key = "y")))
        assertEquals("rtmp://host/live/key", StreamUtils.buildRtmpUrl(stream(server = "rtmp://host/live/", key = "key")))
        assertNull(StreamUtils.buildRtmpUrl(stream(server = "rtmp://host/live", key = " ")))
    }

    /**
     * A stream is live for a user only with status live and that user as its author.
     */
    @Test
    fun `a scheduled stream is not live for its author`() {
        assertTrue(StreamUtils.isLiveForUser(stream(), "me"))
        assertFalse(StreamUtils.isLiveForUser(stream(status = "scheduled"), "me"))
        assertFalse(StreamUtils.isLiveForUser(stream(), "other"))
    }
}
