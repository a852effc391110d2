/*
 * Wraps a single gift code for a shop gift request.
 */
package com.belvalor.shared.data.network

data class SendShopGiftRequest(
    val giftCode: String,
)
