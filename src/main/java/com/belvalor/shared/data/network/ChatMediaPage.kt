/*
 * One page of media gallery items, plus a flag saying whether more pages follow.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

data class ChatMediaPage(
    @SerializedName("items") val rawItems: List<ChatMediaItem>? = null,
    val hasMore: Boolean = false,
) {
    /**
     * Gives an empty list when "items" was missing or null.
     */
    val items: List<ChatMediaItem>
        get() = rawItems ?: emptyList()
}
