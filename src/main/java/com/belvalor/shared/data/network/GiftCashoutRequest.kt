/*
 * Request body naming a gift code, a count, and an all flag.
 */
package com.belvalor.shared.data.network

data class GiftCashoutRequest(
    val giftCode: String = "",
    val count: Int = 0,
    val all: Boolean = false
)
