/*
 * Pairs a user's follower and following profile lists, each empty by default.
 */
package com.belvalor.shared.domain.model

data class UserConnections(
    val followers: List<UserProfile> = emptyList(),
    val following: List<UserProfile> = emptyList(),
)
