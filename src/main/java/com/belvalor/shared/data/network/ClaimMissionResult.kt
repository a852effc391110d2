/*
 * Carries what a mission claim returned: the standing, the XP gained and the rewards, each with a
 * default.
 */
package com.belvalor.shared.data.network

data class ClaimMissionResult(
  val standing: LevelStanding = LevelStanding(),
  val xpGained: Int = 0,
  val rewards: List<LevelReward> = emptyList()
)
