package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

/**
 * The achievement catalog together with its custom titles. Missing lists read as empty.
 */
data class AchievementCatalogDto(
    @SerializedName("achievements") val rawAchievements: List<AchievementDto>? = null,
    @SerializedName("customTitles") val rawCustomTitles: List<CustomTitleDto>? = null
) {
    /**
     * Gson can leave the raw field null even with a default, so read this getter, never
     * rawAchievements.
     */
    val achievements: List<AchievementDto>
        get() = rawAchievements ?: emptyList()
    val customTitles: List<CustomTitleDto>
        get() = rawCustomTitles ?: emptyList()
}
