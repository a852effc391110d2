/*
 * Describes one roulette prize: identifying strings, an integer chance and coins, and a
 * HalloweenText title.
 */
package com.belvalor.shared.data.network

data class RoulettePrize(
    val key: String = "",
    val kind: String = "",
    val rarity: String = "",
    val chance: Int = 0,
    val coins: Int = 0,
    val title: HalloweenText = HalloweenText()
)
