/*
 * Status with paired taken flags and coin counts for treat and bats, all defaulted.
 */
package com.belvalor.shared.data.network

data class HalloweenStatus(
    val active: Boolean = false,
    val endsAt: String = "",
    val treatOpen: Boolean = false,
    val treatTaken: Boolean = false,
    val treatCoins: Int = 0,
    val batsTaken: Boolean = false,
    val batsCoins: Int = 0
)
