/*
 * Describes one roulette result: its key, kind, rarity, coin amount, an optional item and image, a
 * title, and a fallback flag.
 */
package com.belvalor.shared.data.network

data class RouletteWin(
  val key: String = "",
  val kind: String = "",
  val rarity: String = "",
  val coins: Int = 0,
  val itemId: String? = null,
  val title: HalloweenText = HalloweenText(),
  val imageUrl: String? = null,
  val fallback: Boolean = false,
)
