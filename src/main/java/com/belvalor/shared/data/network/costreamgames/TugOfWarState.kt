package com.belvalor.shared.data.network.costreamgames

import androidx.annotation.Keep

/** Tug-of-war game state. */
@Keep
data class TugOfWarState(
    val position: Int = 0,
    val round: Int = 0,
    val turn: Int = 0,
    val board: List<Int> = emptyList(),
    val scores: List<Int> = emptyList(),
    val lastChoices: List<Int> = emptyList(),
    val giftTotals: List<Long> = emptyList(),
    val durationSeconds: Int = 0,
)
