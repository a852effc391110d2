/*
 * One step: threshold, rarity, localized title, xp and an optional frame id.
 */
package com.belvalor.shared.data.network

data class AchievementStepDto(
    val threshold: Long = 0,
    val rarity: String = "bronze",
    val title: LocalizedText = LocalizedText(),
    val xp: Int = 0,
    val frameId: String? = null
)
