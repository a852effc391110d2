/*
 * Holds one gift record, with names in three languages, price, payout, media URLs and an optional
 * sender, and copies its shop fields into a StreamGiftItem.
 */
package com.belvalor.shared.domain.model

data class UserGift(
    val id: Long = 0,
    val code: String = "",
    val nameRu: String = "",
    val nameEn: String = "",
    val nameDe: String = "",
    val price: Int = 0,
    val animatedUrl: String = "",
    val staticUrl: String = "",
    /** "stream" | "dm" */
    val source: String = "dm",
    val message: String? = null,
    val anonymous: Boolean = false,
    val hidden: Boolean = false,
    val createdAt: String = "",
    val sender: UserGiftSender? = null,
    val payout: Int = 0,
) {
    /**
     * True only when source is exactly "stream"; the default "dm" or any other value gives false.
     */
    val fromStream get() = source == "stream"

    /** Adapts this gift to a [StreamGiftItem]. */
    fun asShopItem() = StreamGiftItem(
        code = code, price = price, payout = payout,
        nameRu = nameRu, nameEn = nameEn, nameDe = nameDe,
        animatedUrl = animatedUrl, staticUrl = staticUrl,
    )
}
