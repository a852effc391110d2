/*
 * One level step: its level number, its XP figure and its tier name, which defaults to "grey".
 */
package com.belvalor.shared.data.network

data class LevelLadderStep(
    val level: Int = 0,
    val xp: Int = 0,
    val tier: String = "grey"
)
