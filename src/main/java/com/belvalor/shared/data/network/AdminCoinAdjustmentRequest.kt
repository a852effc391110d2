/*
 * Carries a coin amount and a reason; neither field has a default, so both must be supplied.
 */
package com.belvalor.shared.data.network

data class AdminCoinAdjustmentRequest(
    val amount: Int,
    val reason: String
)
