/*
 * Describes one reward day: its number, its kind and state as plain strings, and coins, frame and
 * effect ids and a prize.
 */
package com.belvalor.shared.data.network

data class DailyRewardDay(
    val day: Int = 0,
    val kind: String = "coins",
    val state: String = "locked",
    val coins: Int = 0,
    val frameIds: List<String> = emptyList(),
    val effectIds: List<String> = emptyList(),
    val prizeId: String = "",
    val prizeImage: String = "",
)
