package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields by reflection, so a missing or null "items" array can still leave rawItems
 * null; read items instead.
 */
data class StreamGiftsResponse(
    @SerializedName("items") val rawItems: List<StreamGiftGroupDto>? = null,
    val totalGifts: Int = 0,
    val isAuthor: Boolean = false,
) {
    /** Items with a [StreamGiftGroupDto.gift]; entries without one are dropped. */
    val items: List<StreamGiftGroupDto> get() = rawItems.orEmpty().filter { it.gift != null }
}
