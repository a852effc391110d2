/*
 * Describes the other user in a CoinTransaction; only avatarUri may be null, and the other fields
 * default to empty strings.
 */
package com.belvalor.shared.data.network

data class CoinTransactionUser(
  val userId: String = "",
  val displayName: String = "",
  val username: String = "",
  val avatarId: String = "",
  val avatarUri: String? = null
)
