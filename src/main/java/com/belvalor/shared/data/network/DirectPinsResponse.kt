/*
 * Carries the pinned direct messages of a response.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

data class DirectPinsResponse(
    @SerializedName("pinned")
    val rawPinned: List<DirectMessage>? = null
) {
    /**
     * Null or missing pinned data reads as an empty list.
     */
    val pinned: List<DirectMessage>
        get() = rawPinned ?: emptyList()
}
