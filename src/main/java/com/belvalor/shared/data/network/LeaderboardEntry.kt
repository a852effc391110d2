/*
 * Holds one leaderboard row as an immutable value; each of its fifteen properties has a default.
 */
package com.belvalor.shared.data.network

/**
 * Any omitted argument takes its default, such as level 1 with tier "grey"; only avatarUri and
 * badge may be null.
 */
data class LeaderboardEntry(
    val rank:          Int     = 0,
    val score:         Long    = 0L,
    val scoreAt:       String  = "",
    val userId:        String  = "",
    val displayName:   String  = "",
    val username:      String  = "",
    val avatarId:      String  = "",
    val avatarUri:     String? = null,
    val avatarFrameId: String  = "",
    val role:          String  = "",
    val level:         Int     = 1,
    val levelTier:     String  = "grey",
    val levelBadge:    Boolean = false,
    val badge:         String? = null,
    val isMe:          Boolean = false,
)
