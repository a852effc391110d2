/*
 * Holds the result of a profile effect purchase; every field has a default value.
 */
package com.belvalor.shared.data.network

data class ProfileEffectPurchaseResponse(
    val balance: Int = 0,
    val effectId: String = "",
    val owned: Boolean = false
)
