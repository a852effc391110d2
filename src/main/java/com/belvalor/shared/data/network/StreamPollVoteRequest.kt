package com.belvalor.shared.data.network

/** Vote for [option] of the poll [pollId]. */
data class StreamPollVoteRequest(val pollId: Long, val option: Int)
