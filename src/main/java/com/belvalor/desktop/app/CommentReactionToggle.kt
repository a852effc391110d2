/*
 * Sends one comment reaction to the server: the requested like or dislike when the current user
 * has not yet reacted that way, otherwise a removal. The comment object is only read here and is
 * never updated.
 */
package com.belvalor.desktop.app

import com.belvalor.shared.data.network.ReactionRequest
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.domain.model.PostComment

internal class CommentReactionToggle(
    private val like: Boolean,
    private val comment: PostComment,
    private val postFeed: PostFeed,
    private val commentId: Long,
) {
    suspend operator fun invoke() {
        // Only the flag for the requested kind is checked, so with like false a comment that is
        // liked but not disliked counts as not reacted, and a dislike is sent.
        val alreadyReacted =
            if (like) {
                comment.likedByMe
            } else {
                comment.dislikedByMe
            }
        // Reacting again with the same reaction removes it.
        if (alreadyReacted) {
            postFeed.apiClient.api.removeCommentReaction(commentId).requireSuccess()
        } else {
            postFeed.apiClient.api
                .reactComment(
                    commentId,
                    ReactionRequest(if (like) "like" else "dislike"),
                ).requireSuccess()
        }
    }
}
