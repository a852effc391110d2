/*
 * Splits events into upcoming and past lists, either possibly null, plus two flags defaulting to
 * false.
 */
package com.belvalor.shared.data.network

data class CommunityEventsResponse(
    val upcoming: List<CommunityEvent>? = null,
    val past: List<CommunityEvent>? = null,
    val canManage: Boolean = false,
    val isMember: Boolean = false,
)
