/*
 * Pairs a place number with coin and xp amounts, each defaulting to 0.
 */
package com.belvalor.shared.data.network

data class LeaderboardPrize(
    val place: Int   = 0,
    val coins: Int   = 0,
    val xp:    Int   = 0,
)
