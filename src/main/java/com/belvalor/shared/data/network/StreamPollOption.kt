package com.belvalor.shared.data.network

/** One poll answer with its current vote count. */
data class StreamPollOption(
    val text: String = "",
    val votes: Int = 0,
)
