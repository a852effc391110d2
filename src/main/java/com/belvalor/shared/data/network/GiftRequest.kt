/*
 * Request body carrying a single integer gift amount.
 */
package com.belvalor.shared.data.network

data class GiftRequest(
    val amount: Int,
)
