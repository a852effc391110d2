/*
 * Holds one achievement read through Gson: key, category, localized name and goal, unit, optional
 * from and until strings, and steps.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

data class AchievementDto(
    val key: String = "",
    val category: String = "",
    val name: LocalizedText = LocalizedText(),
    val goal: LocalizedText = LocalizedText(),
    val unit: String = "count",
    @SerializedName("steps") val rawSteps: List<AchievementStepDto>? = null,
    val from: String? = null,
    val until: String? = null,
    val exclusive: Boolean = false
) {
    /**
     * A missing steps list reads as empty.
     */
    val steps: List<AchievementStepDto>
        get() = rawSteps ?: emptyList()
}
