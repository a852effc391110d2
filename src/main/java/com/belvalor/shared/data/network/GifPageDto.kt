/*
 * Wraps one page of GIF results with paging state.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

data class GifPageDto(
    @SerializedName("items")
    val rawItems: List<GifItem>? = null,
    val page: Int = 1,
    val hasNext: Boolean = false
) {
    /**
     * A missing or null list yields emptyList().
     */
    val items: List<GifItem>
        get() = rawItems ?: emptyList()
}
