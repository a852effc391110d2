/*
 * Sends a like or unlike for one post. Here like is the desired result, not the current state:
 * true calls likePost and false calls unlikePost. No local post data changes.
 */
package com.belvalor.desktop.app

import com.belvalor.shared.data.network.requireSuccess

internal class LikePostToggleAction(
    private val like: Boolean,
    private val postFeed: PostFeed,
    private val postId: Long,
) {
    suspend operator fun invoke() {
        if (like) {
            postFeed.apiClient.api
                .likePost(postId)
                .requireSuccess()
        } else {
            postFeed.apiClient.api
                .unlikePost(postId)
                .requireSuccess()
        }
    }
}
