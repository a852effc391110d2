/*
 * Holds one leaderboard category's period, ranked entries, an optional own entry, prizes and
 * participant counts, and derives whether the board pays out.
 */
package com.belvalor.shared.data.network

data class LeaderboardBoard(
    val category: String = "",
    val periodStart: String = "",
    val periodEnd: String = "",
    val entries: List<LeaderboardEntry> = emptyList(),
    val me: LeaderboardEntry? = null,
    val prizes: List<LeaderboardPrize> = emptyList(),
    val participants: Int = 0,
    val minParticipants: Int = 0,
    val updatedAt: String = ""
) {
    /**
     * True once participants reaches minParticipants; a default board with both at 0 counts as
     * paying out.
     */
    val paysOut: Boolean get() = participants >= minParticipants
}
