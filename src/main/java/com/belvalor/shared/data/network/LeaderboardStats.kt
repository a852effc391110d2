/*
 * Immutable per-user counters for streaming, posting, social actions and invites, passed around as
 * one value.
 */
package com.belvalor.shared.data.network

/**
 * Every field defaults to zero or an empty list, so callers can set any subset by name.
 */
data class LeaderboardStats(
    val streams: Int = 0,
    val streamMinutes: Int = 0,
    val longestStreamMinutes: Int = 0,
    val streamGiftCoins: Int = 0,
    val streamLikes: Int = 0,
    val streamChatReceived: Int = 0,
    val platforms: List<String> = emptyList(),
    val posts: Int = 0,
    val postLikesReceived: Int = 0,
    val profileLikes: Int = 0,
    val comments: Int = 0,
    val streamChatWritten: Int = 0,
    val likesGiven: Int = 0,
    val followsGiven: Int = 0,
    val followersGained: Int = 0,
    val invitedThisPeriod: Int = 0,
    val invitedTotal: Int = 0,
    val verifiedInvites: Int = 0
)
