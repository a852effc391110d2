/*
 * Gson fills rawStickers of this sticker pack from the "stickers" key.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

data class StickerPackDto(
    val id: String = "",
    val name: String = "",
    @SerializedName("stickers")
    val rawStickers: List<StickerDto>? = null,
) {
    /**
     * Reads null rawStickers as an empty list.
     */
    val stickers: List<StickerDto> get() = rawStickers ?: emptyList()
}
