/*
 * Pairs an optional gift with its count, value, and payout amounts.
 */
package com.belvalor.shared.data.network

import com.belvalor.shared.domain.model.StreamGiftItem

data class GiftInventoryItemDto(
    val gift: StreamGiftItem? = null,
    val count: Int = 0,
    val value: Int = 0,
    val payout: Int = 0
)
