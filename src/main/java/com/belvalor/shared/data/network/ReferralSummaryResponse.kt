package com.belvalor.shared.data.network

// ── Referrals ─────────────────────────────────────────────────────────────────

data class ReferralSummaryResponse(
    val code: String = "",
    val link: String = "",
    val invitedCount: Int = 0,
    val verifiedCount: Int = 0,
    val coinsEarned: Int = 0,
    val rewardCoins: Int = 0,
    val joinCoins: Int = 0,
    val joinXp: Int = 0,
    val levelXp: Int = 0,
    val levelStep: Int = 10,
    val xpEarned: Int = 0,
    val sharePercent: Int = 0,
    val invited: List<ReferralInvitee> = emptyList(),
)
