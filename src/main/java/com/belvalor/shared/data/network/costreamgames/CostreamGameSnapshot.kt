/*
 * Pairs an optional game with server time, a 500 ms default vote interval, and the user's choice
 * and round.
 */
package com.belvalor.shared.data.network.costreamgames

import androidx.annotation.Keep

@Keep
data class CostreamGameSnapshot(
    val game: CostreamGame? = null,
    val serverTime: String = "",
    val voteIntervalMs: Long = 500,
    val myChoice: Int = 0,
    val myRound: Int = 0,
)
