package com.belvalor.desktop.app.f

import com.belvalor.shared.data.network.LeaderboardEntry
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Stateless helpers for filtering and formatting leaderboard data.
 */
object LeaderboardFilters {

    /** Default leaderboard keys. */
    val DefaultSortKeys: List<String> = listOf("streamer", "active", "referrals")

    /**
     * Keeps entries whose username (without a leading "@") or display name contains
     * [query] (trimmed, without a leading "@"), ignoring case. An empty query keeps all.
     */
    fun filterByQuery(
        entries: List<LeaderboardEntry>,
        query: String,
    ): List<LeaderboardEntry> {
        // A query of only "@" or spaces becomes empty and keeps every entry.
        val needle = query.trim().removePrefix("@")
        if (needle.isEmpty()) return entries
        return entries.filter { entry ->
            entry.username.removePrefix("@").contains(needle, ignoreCase = true) ||
                entry.displayName.contains(needle, ignoreCase = true)
        }
    }

    /**
     * Returns "(days, hours)" from [now] until [isoInstant]. Zero or negative
     * durations give (0, 0). Returns null when the instant can't be parsed.
     */
    fun daysBetween(isoInstant: String, now: Instant = Instant.now()): Pair<Long, Long>? {
        val target = parseInstant(isoInstant) ?: return null
        val diff = Duration.between(now, target)
        if (diff.isNegative || diff.isZero) {
            return 0L to 0L
        }
        val totalDays = diff.toDays()
        // Whole hours left after full days, e.g. 2 days 5 h 30 min gives (2, 5); minutes are
        // dropped.
        val leftover = diff.minusDays(totalDays).toHours()
        return totalDays to leftover
    }

    fun parseInstant(iso: String): Instant? = runCatching {
        // Requires an explicit offset such as "Z" or "+03:00"; a string without one fails and
        // yields null.
        OffsetDateTime.parse(iso).toInstant()
    }.getOrNull()

    /**
     * Returns the top-3 entries when [query] is blank, otherwise an empty list.
     */
    fun topThreeIfBlank(
        entries: List<LeaderboardEntry>,
        query: String,
    ): List<LeaderboardEntry> =
        if (query.isBlank()) entries.filter { it.rank in 1..3 } else emptyList()

    /** Without a query, returns the entries outside the top-3; with one,
     * returns the entries matching it. */
    fun filterOutTopThree(
        entries: List<LeaderboardEntry>,
        query: String,
    ): List<LeaderboardEntry> = if (query.isBlank()) {
        // Entries with rank 0, negative or above 3 all land here, so top-three and this list never
        // overlap when the query is blank.
        entries.filter { it.rank !in 1..3 }
    } else {
        filterByQuery(entries, query)
    }

    /** Picks the plural form for [count]:
     *  - 1 день / 1 day
     *  - 2-4 дня / 2-4 days
     *  - 5+ дней / 5+ days
     *  - 11-14 дней / 11-14 days (Russian tens exception)
     *
     *  Returns the matching label string. */
    fun pluralForm(
        count: Long,
        day1: String,
        day2to4: String,
        day5plus: String,
    ): String {
        // Kotlin's % keeps the sign, so negative counts give negative remainders and fall through
        // to day5plus. Examples: 111 and 12 take day5plus, 21 takes day1, 22 takes day2to4.
        val mod100 = count % 100
        val mod10 = count % 10
        return when {
            // Checked before mod10 so that 11 is not treated as ending in 1.
            mod100 in 11L..14L -> day5plus
            mod10 == 1L -> day1
            mod10 in 2L..4L -> day2to4
            else -> day5plus
        }
    }
}
