package com.belvalor.shared.domain.model

/**
 * A cosmetic avatar frame that wraps the circular avatar.
 */
data class AvatarFrame(
    val id: String,
    val nameRu: String,
    val nameEn: String,
    val nameDe: String = nameEn,
    val asset: String,
    val category: String,
    val price: Int,
    val owned: Boolean,
    val equipped: Boolean,
    val avatarPercent: Float = 0f,
    /** Pre-sale price; > [price] (with a non-blank [season]) marks a sale. 0 = none. */
    val originalPrice: Int = 0,
    /** Seasonal line the frame belongs to; blank/null = no sale. */
    val season: String? = null,
    /** End of the current promotion; null = none. */
    val saleEndsAt: String? = null,
) {
    /**
     * A sale needs both a higher originalPrice and a non-blank season; originalPrice 0 never
     * exceeds a non-negative price, so the default means no sale.
     */
    val onSale: Boolean get() = originalPrice > price && !season.isNullOrBlank()

    /**
     * Category comparison is exact and case-sensitive, so "Animated" is neither animated nor
     * collectible.
     */
    val isAnimated: Boolean get() = category == ANIMATED_CATEGORY

    val isCollectible: Boolean get() = category == COLLECTIBLE_CATEGORY

    companion object {
        const val COLLECTIBLE_CATEGORY = "collectible"
        const val ANIMATED_CATEGORY = "animated"
    }
}
