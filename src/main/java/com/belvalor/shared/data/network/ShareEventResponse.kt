/*
 * Response to a share event, holding a count that defaults to zero.
 */
package com.belvalor.shared.data.network

data class ShareEventResponse(
    val counted: Int = 0,
)
