/*
 * Defines the closed set of in-app places a notification can open, each variant carrying only the
 * identifiers needed to reach it. Because the interface is sealed, a `when` over it can be
 * exhaustive, so a new variant must be handled by every such `when`.
 */
package com.belvalor.shared.navigation

/**
 * Semantic in-app notification targets.
 */
sealed interface NotificationTarget {
    data class DirectChat(val userId: String, val draft: String = "") : NotificationTarget

    /**
     * topicId and messageId default to null, so a target can name just the community or narrow it
     * to a topic or a message.
     */
    data class Community(
        val communityId: Long,
        val topicId: Long? = null,
        val messageId: Long? = null,
    ) : NotificationTarget

    data class Stream(val streamId: Long) : NotificationTarget

    /**
     * commentId is optional, so a target can open the post alone or one of its comments.
     */
    data class Post(val postId: Long, val commentId: Long? = null) : NotificationTarget

    data class Profile(val userId: String) : NotificationTarget

    data class Hashtag(val name: String) : NotificationTarget

    data object Announcement : NotificationTarget

    data object MinecraftWorlds : NotificationTarget

    data class WorldJoin(val worldId: String) : NotificationTarget

    data class ContentItem(val itemId: Long) : NotificationTarget

    data object Referrals : NotificationTarget

    data object DailyRewards : NotificationTarget

    data object LoginApproval : NotificationTarget

    data object TwoFactorSettings : NotificationTarget
}
