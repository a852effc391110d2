package com.belvalor.shared.data.network

/**
 * Progress on a single achievement: its [key], the accumulated [value] and the reached [tier].
 */
data class AchievementProgressDto(
    val key: String = "",
    val value: Long = 0L,
    val tier: Int = 0
)
