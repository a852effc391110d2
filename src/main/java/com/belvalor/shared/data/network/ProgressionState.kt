/*
 * Bundles level standing, missions, rewards, milestones, the level ladder and daily claim
 * counters, plus an optional mission reroll state.
 */
package com.belvalor.shared.data.network

data class ProgressionState(
    val standing: LevelStanding = LevelStanding(),
    val missions: List<XpMission> = emptyList(),
    val rewards: List<LevelReward> = emptyList(),
    val milestones: List<Int> = emptyList(),
    val ladder: List<LevelLadderStep> = emptyList(),
    val maxLevel: Int = 50,
    val claimsToday: Int = 0,
    val dailyClaimLimit: Int = 0,
    val reroll: MissionRerollState? = null
) {
    /**
     * A limit of zero or less means no limit. For example, a limit of 3 with 3 claims gives true,
     * while a limit of 0 always gives false.
     */
    val dailyLimitReached: Boolean
        get() = dailyClaimLimit > 0 && claimsToday >= dailyClaimLimit
}
