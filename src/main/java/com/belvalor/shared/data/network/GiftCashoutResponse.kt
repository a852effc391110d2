/*
 * Cashout result: gift count, value, commission, payout, balance, and optional inventory.
 */
package com.belvalor.shared.data.network

data class GiftCashoutResponse(
    val gifts: Int = 0,
    val value: Int = 0,
    val commission: Int = 0,
    val payout: Int = 0,
    val balance: Int = 0,
    val inventory: GiftInventoryResponse? = null
)
