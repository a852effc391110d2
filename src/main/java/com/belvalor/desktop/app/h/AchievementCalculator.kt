/*
 * Computes achievement display values from catalog and progress data: tier standing with a
 * fraction toward the next threshold, the catalog filtered by exclusivity and category, and
 * reached versus total step counts.
 */
package com.belvalor.desktop.app.h

import com.belvalor.shared.data.network.AchievementCatalogDto
import com.belvalor.shared.data.network.AchievementDto
import com.belvalor.shared.data.network.AchievementProgressDto
import com.belvalor.shared.data.network.MyAchievementsDto

object AchievementCalculator {
    data class Standing(val tier: Int, val nextThreshold: Long?, val fraction: Float, val shownValue: Long)

    fun getStanding(dto: AchievementDto, progress: AchievementProgressDto?): Standing {
        val steps = dto.steps
        val value = progress?.value ?: 0L
        val tier = (progress?.tier ?: 0).coerceIn(0, steps.size)
        /**
         * Once the tier equals the step count, no next step exists, so the standing reports
         * fraction 1 and no threshold.
         */
        val nextStep = steps.getOrNull(tier) ?: return Standing(tier, null, 1f, value)
        val prevThreshold = steps.getOrNull(tier - 1)?.threshold ?: 0L
        /**
         * The fraction is measured within the current step: previous threshold 10, next 50, value
         * 30 gives 20/40 = 0.5, with the divisor kept at least 1.
         */
        val frac = ((value - prevThreshold).toFloat() / (nextStep.threshold - prevThreshold).coerceAtLeast(1)).coerceIn(0f, 1f)
        return Standing(tier, nextStep.threshold, frac, value.coerceAtMost(nextStep.threshold))
    }

    fun filterAchievements(catalog: AchievementCatalogDto, progress: MyAchievementsDto?, category: String): List<AchievementDto> {
        // Exclusive achievements stay visible only when the player has reached at least tier 1; an
        // empty category keeps every category.
        val myKeys = progress?.let { it.progress.filter { p -> p.tier > 0 }.map { p -> p.key } }?.toSet() ?: emptySet()
        return catalog.achievements
            .filter { !it.exclusive || it.key in myKeys }
            .filter { category.isEmpty() || it.category == category }
    }

    fun countSteps(catalog: AchievementCatalogDto, progress: MyAchievementsDto?): Pair<Int, Int> {
        val visible = filterAchievements(catalog, progress, "")
        val tierMap = progress?.progress?.associate { it.key to it.tier } ?: emptyMap()
        return visible.sumOf { minOf(tierMap[it.key] ?: 0, it.steps.size) } to visible.sumOf { it.steps.size }
    }

    fun formatDescription(dto: AchievementDto, tier: Long, template: String): String = template.replace("%d", tier.toString())
}
