/*
 * Holds reroll cost, balance and availability, and every field has a default so it can be built
 * with no arguments.
 */
package com.belvalor.shared.data.network

data class MissionRerollState(
    val free: Boolean = false,
    val cost: Int = 0,
    val nextFreeAt: String? = null,
    val balance: Int = 0,
    val available: Boolean = false
)
