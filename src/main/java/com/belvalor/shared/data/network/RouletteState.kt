/*
 * Holds the roulette prizes, counters and spin cost; every field has a default, so the state can
 * be built with no arguments.
 */
package com.belvalor.shared.data.network

data class RouletteState(
  val prizes: List<RoulettePrize>? = null,
  val found: Int = 0,
  val balance: Int = 0,
  val max: Int = 60,
  val spinCost: Int = 30,
  val endsAt: String = "",
  val active: Boolean = false,
)
