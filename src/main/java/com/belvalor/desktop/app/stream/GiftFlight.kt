package com.belvalor.desktop.app.stream

import com.belvalor.shared.domain.model.StreamGiftItem

/** One gift animation in flight, identified by [key]. */
data class GiftFlight(
    val key: Long,
    val gift: StreamGiftItem?,
    val sender: String,
    val amount: Int,
)
