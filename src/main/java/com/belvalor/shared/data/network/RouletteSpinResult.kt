/*
 * Holds a spin outcome: a RouletteWin prize plus found, balance and coins integers that default to
 * zero.
 */
package com.belvalor.shared.data.network

data class RouletteSpinResult(
    val prize: RouletteWin = RouletteWin(),
    val found: Int = 0,
    val balance: Int = 0,
    val coins: Int = 0
)
