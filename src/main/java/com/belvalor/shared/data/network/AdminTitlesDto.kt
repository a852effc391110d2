/*
 * Reads the JSON keys held and customTitles into nullable raw lists, then exposes never-null views
 * of them.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

data class AdminTitlesDto(
    @SerializedName("held") val rawHeld: List<String>? = null,
    @SerializedName("customTitles") val rawCustomTitles: List<CustomTitleDto>? = null
) {
    /**
     * Recomputed on each read, so a missing or null held array yields an empty list.
     */
    val held: List<String> get() = rawHeld ?: emptyList()
    /**
     * Same fallback as held: a null raw list reads as empty.
     */
    val customTitles: List<CustomTitleDto> get() = rawCustomTitles ?: emptyList()
}
