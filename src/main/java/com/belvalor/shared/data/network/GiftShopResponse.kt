/*
 * Gift shop reply with a balance; Gson reads the gift list from the "gifts" key.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName
import com.belvalor.shared.domain.model.StreamGiftItem

data class GiftShopResponse(
    @field:SerializedName("gifts")
    val rawGifts: List<StreamGiftItem>? = null,
    val balance: Int = 0,
    val commissionPercent: Int = 13,
) {
    /**
     * Never null: a missing list reads as empty.
     */
    val gifts: List<StreamGiftItem>
        get() = rawGifts.orEmpty()
}
