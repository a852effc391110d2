/*
 * Carries one integer amount for a request, with no default.
 */
package com.belvalor.shared.data.network

data class XpAdjustmentRequest(
    val amount: Int
)
