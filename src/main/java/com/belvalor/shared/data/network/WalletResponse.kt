/*
 * Holds a coin count, which is zero when not supplied.
 */
package com.belvalor.shared.data.network

data class WalletResponse(
    val coins: Int = 0,
)
