/*
 * Groups coin history entry kinds into source filters; each option lists its kind strings, and All
 * holds an empty set.
 */
package com.belvalor.shared.domain.model

enum class CoinHistorySource(val kinds: Set<String>) {
    All(emptySet()),
    Missions(setOf("mission", "hashtag_reward")),
    AdminGrants(setOf("admin_grant")),
    StreamGifts(setOf("stream_gift_received", "stream_gift_sent", "stream_gift_cashout")),
    ProfileGifts(setOf("gift_received", "gift_sent", "dm_gift_sent", "gift_sold")),
    Frames(setOf("frame_purchase", "stream_frame_purchase"))
}
