/*
 * Claim result whose fields all default to false or zero.
 */
package com.belvalor.shared.data.network

data class HalloweenClaim(
    val claimed: Boolean = false,
    val amount: Int = 0,
    val balance: Int = 0
)
