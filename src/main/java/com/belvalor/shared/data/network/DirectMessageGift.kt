/*
 * Holds a gift attached to a direct message, with defaults on every field so a partial payload
 * still builds, and converts it into a shop gift item.
 */
package com.belvalor.shared.data.network

import com.belvalor.shared.domain.model.StreamGiftItem

data class DirectMessageGift(
    val id: Long = 0,
    val code: String = "",
    val nameRu: String = "",
    val nameEn: String = "",
    val nameDe: String = "",
    val price: Int = 0,
    val animatedUrl: String = "",
    val staticUrl: String = "",
    val text: String = "",
    val anonymous: Boolean = false,
) {
    /**
     * Copies only the catalogue fields, and drops id, text and the anonymous flag.
     */
    fun asShopItem(): StreamGiftItem = StreamGiftItem(
        code = code,
        price = price,
        nameRu = nameRu,
        nameEn = nameEn,
        nameDe = nameDe,
        animatedUrl = animatedUrl,
        staticUrl = staticUrl,
    )
}
