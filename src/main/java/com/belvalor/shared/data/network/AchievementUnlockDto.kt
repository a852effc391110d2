/*
 * Holds one achievement unlock; every field has a default, and only frameId may be null.
 */
package com.belvalor.shared.data.network

data class AchievementUnlockDto(
    val id: Long = 0,
    val key: String = "",
    val tier: Int = 0,
    val titleKey: String = "",
    val xp: Int = 0,
    val frameId: String? = null,
    val unlockedAt: String = ""
)
