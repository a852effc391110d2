/*
 * Carries an optional topic list and a general unread count that defaults to zero.
 */
package com.belvalor.shared.data.network

data class CommunityTopicsResponse(
    val topics: List<CommunityTopic>? = null,
    val generalUnread: Int = 0,
)
