/*
 * Holds a stream gift's outcome: id, amount, code, balance, earned coins, gift total and an
 * optional chat message.
 */
package com.belvalor.shared.data.network

import com.belvalor.shared.domain.model.LiveStreamChatMessage

data class StreamGiftResponse(
    val giftId: Long = 0,
    val amount: Int = 0,
    val balance: Int = 0,
    val streamCoinsEarned: Long = 0,
    val giftCode: String = "",
    val streamGifts: Long = 0,
    val message: LiveStreamChatMessage? = null
)
