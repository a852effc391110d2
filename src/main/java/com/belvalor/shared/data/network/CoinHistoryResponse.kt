/*
 * Holds a coin balance, the earned and spent totals and a list of transactions, defaulting to
 * zeros and an empty list.
 */
package com.belvalor.shared.data.network

data class CoinHistoryResponse(
  val balance: Int = 0,
  val totalEarned: Int = 0,
  val totalSpent: Int = 0,
  val items: List<CoinTransaction> = emptyList()
)
