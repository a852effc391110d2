package com.belvalor.desktop.ui.stream

import com.belvalor.shared.data.network.costreamgames.CostreamGame
import java.time.Instant

object CostreamGamesUtils {
    /**
     * Kind identifiers sent to and compared against the server.
     */
    val gameKinds = listOf("tug_of_war", "rps", "tic_tac_toe", "gift_battle")

    /** Duration options offered for timed games (gift_battle). */
    val durationOptions = listOf(180, 300, 600) // 3, 5, 10 min

    /** Seconds left until the session ends (active) or the invitation expires (pending). */
    fun secondsRemaining(game: CostreamGame?, nowEpochMillis: Long): Int {
        // Any status other than pending or active, a null game, or a missing timestamp gives 0.
        val target =
            when (game?.status) {
                "pending" -> game.proposalExpiresAt
                "active" -> game.endsAt
                else -> null
            } ?: return 0
        // An unparseable timestamp yields 0 rather than throwing.
        val endMillis = runCatching { Instant.parse(target).toEpochMilli() }.getOrNull() ?: return 0
        // Rounds up so a partial second still shows as 1, e.g. 1500 ms left gives 2; past
        // deadlines clamp to 0.
        return (((endMillis - nowEpochMillis).coerceAtLeast(0) + 999) / 1000).toInt()
    }

    /** Formats both sides' totals/percentages depending on the game type. */
    fun formatScores(game: CostreamGame): Pair<String, String> =
        when (game.kind) {
            "tug_of_war" -> {
                val p = game.state.position.coerceIn(-100, 100)
                // Maps position -100..100 to a left share of 100..0, e.g. position 20 gives 40%
                // and 60%.
                val leftPct = (100 - p) / 2
                "$leftPct%" to "${100 - leftPct}%"
            }
            "gift_battle" -> {
                // Missing sides default to 0, so a short or empty list still formats.
                val totals = game.state.giftTotals
                (totals.getOrNull(0) ?: 0L).toString() to (totals.getOrNull(1) ?: 0L).toString()
            }
            else -> {
                (game.state.scores.getOrNull(0) ?: 0).toString() to
                    (game.state.scores.getOrNull(1) ?: 0).toString()
            }
        }

    /** Formats seconds as `m:ss`. */
    fun formatMinutesSeconds(seconds: Int): String =
        "%d:%02d".format(seconds / 60, seconds % 60)
}
