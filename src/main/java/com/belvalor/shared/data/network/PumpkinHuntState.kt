/*
 * Carries pumpkin hunt state, and its defaults describe an inactive hunt with max 60 and spinCost
 * 30.
 */
package com.belvalor.shared.data.network

data class PumpkinHuntState(
    val active: Boolean = false,
    val day: Int = 0,
    val endsAt: String = "",
    val spawns: List<PumpkinSpawn>? = null,
    val found: Int = 0,
    val balance: Int = 0,
    val max: Int = 60,
    val spinCost: Int = 30,
)
