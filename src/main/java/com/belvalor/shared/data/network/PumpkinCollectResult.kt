/*
 * Carries the outcome of a pumpkin collection, and every field has a default value.
 */
package com.belvalor.shared.data.network

data class PumpkinCollectResult(
    val collected: Boolean = false,
    val found: Int = 0,
    val balance: Int = 0,
    val spawns: List<PumpkinSpawn>? = null,
)
