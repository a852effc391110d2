/*
 * Plain value type holding a daily reward snapshot; it carries no logic.
 */
package com.belvalor.shared.data.network

/**
 * Every field has a default: status active, cycleDays 30, notifications on, and everything else
 * zero, false or empty.
 */
data class DailyRewardState(
    val status: String = "active",
    val days: List<DailyRewardDay> = emptyList(),
    val today: Int = 0,
    val claimableToday: Boolean = false,
    val claimable: List<Int> = emptyList(),
    val claimedDays: Int = 0,
    val failedDays: Int = 0,
    val earnedCoins: Int = 0,
    val missedStreak: Int = 0,
    val warningPending: Boolean = false,
    val visible: Boolean = false,
    val notificationsEnabled: Boolean = true,
    val totalCoinBudget: Int = 0,
    val cycleDays: Int = 30,
    val secondsUntilNextDay: Int = 0
)
