package com.belvalor.shared.data.network

/**
 * Drop odds at a level.
 */
data class MilestoneOdds(
    val level: Int = 0,
    val entries: List<MilestoneOddsLine> = emptyList(),
    val badge: Boolean = false,
    val totalXp: Int = 0,
)
