/*
 * Bundles a gift id with a resulting balance and amount as one immutable value.
 */
package com.belvalor.shared.domain.model

data class GiftResult(val giftId: Long, val balance: Int, val amount: Int)
