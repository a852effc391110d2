/*
 * Holds a seconds count, which defaults to zero when absent.
 */
package com.belvalor.shared.data.network

data class WatchHeartbeatResponse(
    val seconds: Int = 0,
)
