/*
 * Pairs a stream id with a count of seconds; neither has a default.
 */
package com.belvalor.shared.data.network

data class WatchHeartbeatRequest(
    val streamId: Long,
    val seconds: Int,
)
