package com.belvalor.shared.data.network

/**
 * Detalhe expandido de uma posicao no leaderboard: stats + premio + periodo.
 */
data class LeaderboardDetail(
    val category: String = "",
    val rank: Int = 0,
    val score: Long = 0,
    val scoreAt: String = "",
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val avatarFrameId: String = "",
    val role: String = "",
    val level: Int = 1,
    val levelTier: String = "grey",
    val levelBadge: Boolean = false,
    val badge: String? = null,
    val isMe: Boolean = false,
    val stats: LeaderboardStats = LeaderboardStats(),
    val prize: LeaderboardPrize? = null,
    val periodStart: String = "",
    val periodEnd: String = ""
)
