/*
 * Result of a frame purchase with balance, frame id and ownership; none of the three fields has a
 * default.
 */
package com.belvalor.shared.data.network

data class AvatarFramePurchaseResponse(
    val balance: Int,
    val frameId: String,
    val owned: Boolean
)
