/*
 * Holds one line of drop odds; every field defaults to zero or an empty string when not given.
 */
package com.belvalor.shared.data.network

data class MilestoneOddsLine(
    val chance: Int = 0,
    val drop: String = "",
    val category: String = "",
    val minPrice: Int = 0,
    val maxPrice: Int = 0,
    val count: Int = 0,
    val minCoins: Int = 0,
    val maxCoins: Int = 0,
    val poolSize: Int = 0,
)
