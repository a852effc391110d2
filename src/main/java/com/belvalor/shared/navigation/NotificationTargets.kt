/*
 * Turns a notification's type and its raw fields into a navigation target, or null when nothing
 * fits. Fields are read through the lookup function, and private extensions parse each value
 * either as a whole number or as non-empty text. Each known type builds its target from specific
 * keys, often with a second key as fallback. Unrecognized types fall back to a post, then a
 * hashtag, then the actor's profile.
 */
package com.belvalor.shared.navigation

fun notificationTarget(type: String?, field: (String) -> String?): NotificationTarget? {
    val postId = field.asLong("postId")
    // The actor comes from actorUserId first, then userId; blank or "null" values count as
    // missing.
    val actorId = field.asText("actorUserId") ?: field.asText("userId")
    return when (type) {
        "post_like" -> postId?.let { NotificationTarget.Post(it) }
        "post_comment",
        "comment_mention",
        "comment_reply",
        "comment_like" -> postId?.let { NotificationTarget.Post(it, field.asLong("commentId")) }
        "community_message", "community_mention" -> {
            // Without a communityId the whole function returns null instead of a community target.
            val communityId = field.asLong("communityId") ?: return null
            NotificationTarget.Community(
                communityId = communityId,
                topicId = field.asLong("topicId"),
                messageId = field.asLong("messageId"),
            )
        }
        "community_channel_post" -> postId?.let { NotificationTarget.Post(it) }
            ?: field.communityTarget()
        "community_event_soon", "community_added" -> field.communityTarget()
        "direct_message" -> field.asText("userId")?.let { NotificationTarget.DirectChat(it) }
            ?: actorId?.let { NotificationTarget.DirectChat(it) }
        "live_stream_soon", "live_stream_owner_soon", "live_stream", "live_stream_starting", "costream_request" -> {
            // The stream id comes from streamId, else entityId; if neither parses, the function
            // returns null.
            val streamId = field.asLong("streamId") ?: field.asLong("entityId") ?: return null
            NotificationTarget.Stream(streamId)
        }
        "content_approved", "content_rejected" -> {
            val itemId = field.asLong("itemId") ?: field.asLong("entityId") ?: return null
            NotificationTarget.ContentItem(itemId)
        }
        "referral_joined", "referral_level", "referral_reward" -> NotificationTarget.Referrals
        "world_opened" -> NotificationTarget.MinecraftWorlds
        "world_removed_badge", "world_removed_offline", "world_removed_too_large", "moderation_content_removed" ->
            NotificationTarget.MinecraftWorlds
        "friend_world_opened" -> field.asText("worldId")?.let(NotificationTarget::WorldJoin)
            ?: field.asText("entityId")?.let(NotificationTarget::WorldJoin)
            ?: NotificationTarget.MinecraftWorlds
        "world_invite" -> field.asText("worldId")?.let(NotificationTarget::WorldJoin)
            ?: actorId?.let { NotificationTarget.DirectChat(it) }
        "daily_reward_ready", "daily_reward_warning", "daily_reward_lost" -> NotificationTarget.DailyRewards
        "announcement" -> NotificationTarget.Announcement
        "login_approval" -> NotificationTarget.LoginApproval
        "two_factor_recovery" -> NotificationTarget.TwoFactorSettings
        else -> when {
            // Fallback for other types: a postId wins over a hashtag, which wins over the actor's
            // profile.
            postId != null -> NotificationTarget.Post(postId)
            field.asText("hashtag") != null -> NotificationTarget.Hashtag(field.asText("hashtag")!!)
            actorId != null -> NotificationTarget.Profile(actorId)
            else -> null
        }
    }
}

private fun ((String) -> String?).communityTarget(): NotificationTarget? {
    // Builds a community target from communityId alone, or returns null when it is missing.
    val communityId = asLong("communityId") ?: return null
    return NotificationTarget.Community(communityId)
}

/**
 * Drops everything from the first dot before parsing, so "42.0" gives 42, while "4x" or a missing
 * key gives null.
 */
private fun ((String) -> String?).asLong(key: String): Long? =
    invoke(key)?.substringBefore('.')?.toLongOrNull()

/**
 * Treats blank values and the literal text "null" as absent.
 */
private fun ((String) -> String?).asText(key: String): String? =
    invoke(key)?.takeIf { it.isNotBlank() && it != "null" }
