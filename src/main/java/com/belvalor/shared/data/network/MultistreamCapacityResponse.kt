/*
 * Carries multistream capacity: active count, limit and a full flag.
 */
package com.belvalor.shared.data.network

data class MultistreamCapacityResponse(
    val active: Int = 0,
    val limit: Int = 0,
    val full: Boolean = false,
)
