/*
 * Turns avatar frames and profile effects into ShopItemFacts, then filters them by query, category
 * and ownership and sorts them. Callers pass accessor lambdas, so one generic routine serves both
 * item types. Separate helpers hide unowned collectible frames and compute rounded discount
 * percentages.
 */
package com.belvalor.desktop.app.shop

import com.belvalor.shared.data.network.AvatarFrameDto
import com.belvalor.shared.data.network.ProfileEffectDto

/**
 * Pure filter/sort for the shop grid; holds no state.
 */
internal object ShopItemFilter {

    fun <T> filterAndSort(
        list: List<T>,
        filter: ShopFilter,
        name: (T) -> String,
        facts: (T) -> ShopItemFacts,
    ): List<T> {
        val filtered = list.filter { matchesFilter(facts(it), filter) }
        return when (filter.sort) {
            // Recommended has no order of its own and uses the same ascending price sort as
            // PriceAsc.
            SortOrder.Recommended, SortOrder.PriceAsc -> filtered.sortedBy { facts(it).price }
            SortOrder.PriceDesc -> filtered.sortedByDescending { facts(it).price }
            SortOrder.Name -> filtered.sortedBy { name(it).lowercase() }
        }
    }

    private fun matchesFilter(facts: ShopItemFacts, filter: ShopFilter): Boolean {
        val q = filter.query.trim()
        // An item matches if any of its names contains the trimmed query, ignoring case; a blank
        // query matches every item.
        if (q.isNotEmpty() && facts.names.none { it.contains(q, ignoreCase = true) }) return false
        // An empty category in the filter means no category restriction.
        if (filter.category.isNotEmpty() && facts.category != filter.category) return false
        return when (filter.ownership) {
            OwnershipFilter.All -> true
            OwnershipFilter.Owned -> facts.owned
            OwnershipFilter.NotOwned -> !facts.owned
        }
    }

    fun fromAvatarFrame(frame: AvatarFrameDto): ShopItemFacts = ShopItemFacts(
        owned = frame.owned,
        price = frame.price,
        category = frame.category,
        names = listOf(frame.nameRu, frame.nameEn, frame.nameDe),
    )

    /**
     * Effects get an empty category, so any non-empty category filter excludes every effect.
     */
    fun fromProfileEffect(eff: ProfileEffectDto): ShopItemFacts = ShopItemFacts(
        owned = eff.owned,
        price = eff.price,
        category = "",
        names = listOf(eff.nameRu, eff.nameEn, eff.nameDe),
    )

    /**
     * Owned frames and non-collectible frames always pass; unowned collectibles pass only when
     * showAllCollectibles is true.
     */
    fun hideUnownedCollectibles(list: List<AvatarFrameDto>, showAllCollectibles: Boolean): List<AvatarFrameDto> =
        list.filter { showAllCollectibles || it.owned || it.category != "collectible" }

    fun hasOwnedCollectible(list: List<AvatarFrameDto>, showAllCollectibles: Boolean): Boolean =
        showAllCollectibles || list.any { it.owned && it.category == "collectible" }

    /**
     * Rounds to the nearest percent: price 67 against original 100 gives (3300 + 50) / 100 = 33.
     * The result is 0 unless the original price is positive and above the price.
     */
    fun discountPercent(price: Int, originalPrice: Int): Int =
        if (originalPrice > price && originalPrice > 0) {
            ((originalPrice - price) * 100 + originalPrice / 2) / originalPrice
        } else {
            0
        }

    fun isAtLeast(value: Int?, min: Int): Boolean = value != null && value >= min
}
