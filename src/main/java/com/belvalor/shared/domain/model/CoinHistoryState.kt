/*
 * Holds coin history state: balance, totals, loaded transactions, direction and source filters,
 * and loading, paging and error flags.
 */
package com.belvalor.shared.domain.model

import com.belvalor.shared.data.network.CoinTransaction

data class CoinHistoryState(
    val balance: Int = 0,
    val totalEarned: Int = 0,
    val totalSpent: Int = 0,
    val items: List<CoinTransaction> = emptyList(),
    val direction: CoinHistoryDirection = CoinHistoryDirection.All,
    val source: CoinHistorySource = CoinHistorySource.All,
    val isLoading: Boolean = false,
    val hasMore: Boolean = true,
    val error: String? = null
) {
    /**
     * Source All returns items unchanged; otherwise it keeps only items whose kind is in
     * source.kinds.
     */
    val visibleItems: List<CoinTransaction>
        get() = if (source == CoinHistorySource.All) items else items.filter { it.kind in source.kinds }
}
