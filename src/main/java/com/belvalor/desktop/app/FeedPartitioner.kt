/*
 * Picks fetched posts that are newer than every known post and not deleted, and splits their ids
 * into the current user's and everyone else's, newest first. It also holds the notification type
 * names EventHandler uses to decide when friends need refreshing.
 */
package com.belvalor.desktop.app

import com.belvalor.shared.domain.model.Post

object FeedPartitioner {
    private val socialNotificationTypes = setOf(
        "friend_request",
        "friend_request_accepted",
        "friend_request_declined",
        "user_follow"
    )

    fun splitFeed(
        posts: List<Post>,
        knownPostIds: List<Long>,
        deletedPostIds: List<Long>,
        currentUserId: String
    ): News {
        // An empty knownPostIds gives 0, so every post with a positive id passes this check.
        val maxKnownPostId = knownPostIds.maxOrNull() ?: 0L
        val filtered = posts.filter { post ->
            if (post.id <= maxKnownPostId) return@filter false
            if (knownPostIds.contains(post.id)) return@filter false
            if (deletedPostIds.contains(post.id)) return@filter false
            true
        }
        // Example: ids 7, 9, 8 with known maximum 6 sort to 9, 8, 7, and both mine and others keep
        // that order.
        val sorted = filtered.sortedWith(PostIdComparator())
        val mine = sorted.filter { it.authorUserId == currentUserId }.map { it.id }
        val others = sorted.filter { it.authorUserId != currentUserId }.map { it.id }
        return News(mine = mine, others = others)
    }

    // Newest (highest id) first.
    private class PostIdComparator : Comparator<Post> {
        override fun compare(o1: Post, o2: Post): Int {
            return compareValues(o2.id, o1.id)
        }
    }

    /**
     * Holds only ids; callers look the posts up elsewhere.
     */
    data class News(val mine: List<Long>, val others: List<Long>)

    fun getSocialNotificationTypes(): Set<String> = socialNotificationTypes
}
