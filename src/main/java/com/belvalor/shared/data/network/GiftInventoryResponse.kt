/*
 * Gift inventory reply; Gson fills rawItems from the "items" JSON key.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

data class GiftInventoryResponse(
    @field:SerializedName("items")
    val rawItems: List<GiftInventoryItemDto>? = null,
    val totalCount: Int = 0,
    val totalValue: Int = 0,
    val totalPayout: Int = 0,
    val commissionPercent: Int = 13,
) {
    /**
     * A null list gives empty; entries with no gift or a count below one are dropped.
     */
    val items: List<GiftInventoryItemDto>
        get() = rawItems.orEmpty().filter { it.gift != null && it.count > 0 }
}
