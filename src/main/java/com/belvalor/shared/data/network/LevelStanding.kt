package com.belvalor.shared.data.network

/**
 * Сводка уровня и XP.
 */
data class LevelStanding(
    val level: Int = 1,
    val xp: Int = 0,
    val xpForNext: Int = 20,
    val totalXp: Long = 0L,
    val tier: String = "grey",
    val badge: Boolean = false
)
