package com.belvalor.shared.domain.model

/** Result of selling a gift back. [payout] = coins awarded, [balance] = new balance. */
data class GiftSaleResult(val payout: Int = 0, val balance: Int = 0)
