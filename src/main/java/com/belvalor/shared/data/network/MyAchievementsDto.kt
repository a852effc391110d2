/*
 * Maps the progress, titles and unopened JSON keys onto nullable raw lists, which the computed
 * properties below expose as empty lists when null.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

data class MyAchievementsDto(
    @SerializedName("progress") val rawProgress: List<AchievementProgressDto>? = null,
    @SerializedName("titles") val rawTitles: List<String>? = null,
    val equippedTitle: String = "",
    @SerializedName("unopened") val rawUnopened: List<AchievementUnlockDto>? = null,
) {
    /**
     * Evaluated on every access and never returns null.
     */
    val progress get() = rawProgress ?: emptyList()
    val titles get() = rawTitles ?: emptyList()
    val unopened get() = rawUnopened ?: emptyList()
}
