/*
 * Holds a coin count and the mission list; both default to zero or empty.
 */
package com.belvalor.shared.domain.model

data class MissionsState(
    val coins: Int = 0,
    val missions: List<MissionProgress> = emptyList()
)
