/*
 * Marks one pumpkin spawn by its place and whether it was collected.
 */
package com.belvalor.shared.data.network

data class PumpkinSpawn(
    val place: String = "",
    val collected: Boolean = false,
)
