/*
 * Carries a user id with its integer wallet balance; neither field has a default.
 */
package com.belvalor.shared.data.network

data class AdminWalletResponse(
    val userId: String,
    val balance: Int
)
