/*
 * Describes one coin transaction; counterparty may be null, and every other field defaults to zero
 * or an empty string.
 */
package com.belvalor.shared.data.network

data class CoinTransaction(
  val id: Long = 0L,
  val amount: Int = 0,
  val kind: String = "",
  val reference: String = "",
  val createdAt: String = "",
  val counterparty: CoinTransactionUser? = null
)
