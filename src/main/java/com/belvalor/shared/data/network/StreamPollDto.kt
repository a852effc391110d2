package com.belvalor.shared.data.network

import java.time.Instant

/** Stream poll; [endsAt] is an ISO-8601 instant. */
data class StreamPollDto(
    val id: Long = 0,
    val streamId: Long = 0,
    val question: String = "",
    val options: List<StreamPollOption>? = null,
    val total: Int = 0,
    val endsAt: String = "",
    val closed: Boolean = false,
    val myVote: Int = -1,
) {
    /**
     * A missing options list reads as no answers, never null.
     */
    val answers: List<StreamPollOption> get() = options.orEmpty()

    /** Milliseconds left until the poll closes at [now], clamped at 0. 0 for a closed or unparsable poll. */
    fun remainingMillis(now: Long = System.currentTimeMillis()): Long {
        if (closed) return 0L
        // An empty, malformed or non-UTC-instant endsAt fails to parse and counts as no time left
        // rather than throwing.
        val end = runCatching { Instant.parse(endsAt).toEpochMilli() }.getOrNull() ?: return 0L
        return (end - now).coerceAtLeast(0L)
    }

    /**
     * Both checks matter: closed wins even before endsAt passes.
     */
    fun isOpen(now: Long = System.currentTimeMillis()): Boolean = !closed && remainingMillis(now) > 0L
}
