package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

/** Achievement progress of a user, together with the title the user has equipped. */
data class UserAchievementsDto(
    @SerializedName("progress") val rawProgress: List<AchievementProgressDto>? = null,
    val equippedTitle: String = "",
) {
    /**
     * Null when the payload omits progress; reading this yields an empty list instead.
     */
    val progress: List<AchievementProgressDto> get() = rawProgress ?: emptyList()
}
