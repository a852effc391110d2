/*
 * Posts a comment or reply to a post and updates the composer state from the outcome. Success
 * clears the draft and reply target and starts a cooldown; failure stores a localized error
 * message.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.PostComment

internal class SubmitCommentJob(
    private val postFeed: com.belvalor.desktop.app.PostFeed,
    private val postId: Long,
    private val text: String,
    private val extra: String,
    private val replyTarget: MutableState<PostComment?>,
    private val draft: MutableState<String>,
    private val cooldownUntil: MutableState<Long>,
    private val appViewModel: AppViewModel,
    private val errorMessage: MutableState<String?>,
    private val sending: MutableState<Boolean>
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        val result = runCatching {
            // The reply target's id becomes the parent, or null for a top-level comment.
            postFeed.createComment(postId = postId, content = text, parentCommentId = replyTarget.value?.id, mediaId = extra)
        }
        // The cooldown ends 10 seconds later, e.g. now 1_000 ms gives 11_000 ms.
        result.onSuccess { draft.value = ""; replyTarget.value = null; cooldownUntil.value = System.currentTimeMillis() + 10_000 }
        result.exceptionOrNull()?.let { errorMessage.value = it.userFacingMessage(appViewModel.language) }
        // Cleared after either outcome, because runCatching keeps a failure from skipping this
        // line.
        sending.value = false
    }
}
