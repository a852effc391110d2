/*
 * Coin history direction options, each holding an optional query string; All holds null.
 */
package com.belvalor.shared.domain.model

enum class CoinHistoryDirection(val query: String?) {
    All(null),
    Earned("earned"),
    Spent("spent")
}
