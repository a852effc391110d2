/*
 * Keeps a desktop post feed as Compose snapshot state: a map of post bodies by id, an ordered list
 * of ids on screen, and a queue of ids found by a background poll that wait to be shown. Every
 * loading path writes post bodies into the map first and only then changes the id lists. User
 * actions usually change local state at once and pass the server call to launchWithRollback, which
 * restores what was captured and reports a message through onError if the call throws. Paging uses
 * the smallest loaded id as a cursor, and the loading flag stops a first load and a load-more from
 * overlapping. The suspend methods let failures reach their callers instead of rolling back.
 */
package com.belvalor.desktop.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belvalor.desktop.net.AuthApiClient
import com.belvalor.desktop.net.FileUploader
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.shared.data.network.ApiException
import com.belvalor.shared.data.network.CreateCommentRequest
import com.belvalor.shared.data.network.CreatePollRequest
import com.belvalor.shared.data.network.CreatePostRequest
import com.belvalor.shared.data.network.PinCommentRequest
import com.belvalor.shared.data.network.PollVoteRequest
import com.belvalor.shared.data.network.ReactionRequest
import com.belvalor.shared.data.network.UpdatePostRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.shared.domain.model.Post
import com.belvalor.shared.domain.model.PostComment
import com.belvalor.shared.domain.model.ReportRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.File

/**
 * Feed state and post mutations. Optimistic mutations update the state immediately and roll back
 * on failure.
 */
class PostFeed(
    internal val apiClient: AuthApiClient,
    private val scope: CoroutineScope,
    private val userIdProvider: () -> String,
    internal val onError: (String) -> Unit,
    internal val languageProvider: () -> AppLanguage,
) {
    /**
     * Post bodies keyed by id. This can hold posts that are not in feedIds, such as those queued
     * by the poll. Each change stores a whole new Post copy so observers see it.
     */
    val posts: SnapshotStateMap<Long, Post> = mutableStateMapOf()
    /**
     * Display order of the feed. Ids here are expected to have a body in posts.
     */
    val feedIds: SnapshotStateList<Long> = mutableStateListOf()
    /**
     * Local follow flags. A missing key reads as not following in isFollowing.
     */
    private val followedUsers: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    /**
     * Ids whose view was already sent by this instance. It is a plain set that the UI does not
     * observe.
     */
    private val recordedViews = HashSet<Long>()

    private val uploader = FileUploader(apiClient.api)

    fun isFollowing(userId: String) = followedUsers[userId] == true

    // Paging
    var loading by mutableStateOf(false)
        private set
    var hasMore by mutableStateOf(true)
        private set
    /**
     * Only loadFeed sets this. loadMore failures go to onError instead.
     */
    var error by mutableStateOf<String?>(null)
        private set

    /** Oldest id we've loaded (cursor for loadMore). */
    private var oldestPostId: Long? = null

    // Posts found by the background poll that wait to be shown.
    val pendingIds: SnapshotStateList<Long> = mutableStateListOf()

    /** Silent background poll: fetches the feed (no spinner), puts the user's own new posts at the top
     *  and queues the others in [pendingIds]. */
    fun pollNewPosts() {
        // Cancelling the earlier job means a burst of calls within 1200 ms ends in a single fetch.
        freshFeedRefreshJob?.cancel()
        freshFeedRefreshJob = scope.launch {
            delay(1200)
            // A failed poll ends quietly, with no error shown and no state changed.
            val fresh =
                runCatching { apiClient.api.feed(limit = 20).requireData().map { MediaUrlResolver.resolvePostMedia(it) } }
                    .getOrNull() ?: return@launch

            // Bodies are stored before ids are queued, so the `it in posts` check in
            // showPendingPosts passes for them.
            putPosts(fresh)
            val local = feedIds
            val pending = pendingIds
            val (mine, others) = FeedPartitioner.splitFeed(fresh, local, pending, userIdProvider())
            // Reversing before each insert at index 0 keeps the server order. For mine [9, 8], 8
            // is inserted and then 9, giving [9, 8, ...].
            mine.reversed().forEach { id ->
                if (id !in feedIds) feedIds.add(0, id)
            }
            if (others.isNotEmpty()) {
                // The newest ids go first and duplicates are dropped. For others [12, 11] and
                // pending [11, 10], the queue becomes [12, 11, 10].
                val merged = (others + pendingIds).distinct()
                pendingIds.clear()
                pendingIds.addAll(merged)
            }
        }
    }

    /** Moves the pending posts to the top of the feed, skipping those already shown or not loaded. */
    fun showPendingPosts() {
        if (pendingIds.isEmpty()) return
        // Ids whose body was removed, for example by removePost, are dropped here and not shown.
        val toShow = pendingIds.filter { it in posts && it !in feedIds }
        pendingIds.clear()
        // Inserting the whole list at 0 keeps the queued order at the top.
        feedIds.addAll(0, toShow)
    }
    private var freshFeedRefreshJob: Job? = null

    fun loadFeed() {
        // loadMore checks the same flag, so the two never run at once.
        if (loading) return
        loading = true
        scope.launch {
            runCatching { apiClient.api.feed(limit = 20).requireData().map { MediaUrlResolver.resolvePostMedia(it) } }
                .onSuccess { fresh ->
                    putPosts(fresh)
                    val freshIds = fresh.map { it.id }
                    // Older ids that are not in the fresh page stay below it. For fresh [30, 29]
                    // and feed [29, 25], the result is [30, 29, 25].
                    val rest = feedIds.filterNot { it in freshIds }
                    feedIds.clear()
                    feedIds.addAll(freshIds + rest)
                    // A full page of 20 means there may be more. A shorter page stops loadMore.
                    hasMore = fresh.size >= 20
                    // The cursor is the minimum over every id shown, including the kept older
                    // ones.
                    oldestPostId = feedIds.minOrNull()
                    error = null
                }
                .onFailure { error = it.userFacingMessage(languageProvider()) }
            loading = false
        }
    }

    fun loadMore() {
        if (loading || !hasMore) return
        loading = true
        scope.launch {
            runCatching { apiClient.api.feed(limit = 20, beforeId = oldestPostId).requireData().map { MediaUrlResolver.resolvePostMedia(it) } }
                .onSuccess { fresh ->
                    putPosts(fresh)
                    // New ids are appended at the bottom, skipping any already present.
                    feedIds.addAll(fresh.map { it.id }.filterNot { it in feedIds })
                    hasMore = fresh.size >= 20
                    // An empty page leaves the cursor as it was, and hasMore is already false.
                    if (fresh.isNotEmpty()) oldestPostId = fresh.minOf { it.id }
                }
                .onFailure { onError(it.userFacingMessage(languageProvider())) }
            loading = false
        }
    }

    /** Debounced re-fetch jobs, one per post id. */
    private val pendingCommentJobs = HashMap<Long, Job>()

    /** Applies a new like count directly; a comment-count change schedules a re-fetch
     *  (see [refreshPostLater]). */
    fun updateCounts(postId: Long, likes: Int, comments: Int) {
        // Posts that are not in the map are ignored.
        val current = posts[postId] ?: return
        if (current.likes != likes) posts[postId] = current.copy(likes = likes)
        // This compares the size of the local comment list with the count given, not a stored
        // counter.
        if (current.comments.size != comments) refreshPostLater(postId)
    }

    /** Debounced re-fetch: repeated calls collapse into one request; a post that is gone on the
     *  server is removed locally. */
    fun refreshPostLater(postId: Long) {
        // Ids that are not in the map are ignored and schedule nothing.
        if (!posts.containsKey(postId)) return
        // Each call cancels the previous job for this id, so several calls within 600 ms lead to
        // one fetch.
        pendingCommentJobs.remove(postId)?.cancel()
        pendingCommentJobs[postId] = scope.launch {
            delay(600)
            runCatching { fetchPost(postId) }.onFailure { e ->
                val code = (e as? HttpException)?.code()
                // Only a 404 or the post_not_found code removes the post. Any other failure leaves
                // it in place.
                if (code == 404 || (e as? ApiException)?.code == "post_not_found") removePost(postId)
            }
            pendingCommentJobs.remove(postId)
        }
    }

    /** Fetches the post from the server and stores it. */
    suspend fun fetchPost(postId: Long) {
        // Failures are not caught here. refreshPostLater and pinComment depend on that to react to
        // them.
        posts[postId] = MediaUrlResolver.resolvePostMedia(apiClient.api.post(postId).requireData())
    }

    fun putPosts(fresh: List<Post>) {
        fresh.forEach { posts[it.id] = it }
    }

    fun recordView(postId: Long) {
        // The id is recorded before the request, so each post is sent at most once per instance,
        // even if the request fails.
        if (!recordedViews.add(postId)) return
        scope.launch {
            runCatching { apiClient.api.recordPostView(postId).requireData().views }
                .onSuccess { views -> posts[postId]?.let { posts[postId] = it.copy(views = views) } }
        }
    }

    fun toggleLike(postId: Long) {
        val originalPost = posts[postId] ?: return
        val liked = !originalPost.likedByMe
        // The count changes by one and is clamped at zero. For example, 5 becomes 6 on like, and 0
        // stays 0 on unlike.
        posts[postId] = originalPost.copy(likes = maxOf(originalPost.likes + if (liked) 1 else -1, 0), likedByMe = liked)
        // On failure the whole post captured before the change is put back.
        launchWithRollback(rollback = { posts[postId] = originalPost }) {
            if (liked) apiClient.api.likePost(postId).requireSuccess() else apiClient.api.unlikePost(postId).requireSuccess()
        }
    }

    fun deletePost(postId: Long) {
        val removedPost = posts[postId] ?: return
        // The index is taken before removal so a rollback can put the post back in place. If the
        // list has shrunk meanwhile, coerceAtMost appends it, so index 7 with size 5 inserts at 5.
        val removedIndex = feedIds.indexOf(postId)
        posts.remove(postId)
        feedIds.remove(postId)
        launchWithRollback(
            rollback = {
                posts[postId] = removedPost
                if (removedIndex >= 0) {
                    feedIds.add(removedIndex.coerceAtMost(feedIds.size), postId)
                }
            },
        ) { apiClient.api.deletePost(postId).requireSuccess() }
    }

    /** Drop a post from all local lists, e.g. one that no longer exists on the server. */
    fun removePost(postId: Long) {
        // Clears the id from all three collections. recordedViews is left as it is.
        posts.remove(postId)
        feedIds.remove(postId)
        pendingIds.remove(postId)
    }

    /** Drop a post from the pending list and from the local state. */
    fun dismissPending(postId: Long) {
        pendingIds.remove(postId)
        if (postId in posts) removePost(postId)
    }

    fun pinPost(postId: Long, pinned: Boolean) {
        // No rollback is given, so a failure is only reported through onError.
        launchWithRollback { PinPostAction(pinned, this, postId)() }
    }

    fun votePoll(postId: Long, optionId: Long) {
        launchWithRollback {
            // Nothing changes before the call. On success the server's version of the post
            // replaces the local one.
            val updated = MediaUrlResolver.resolvePostMedia(apiClient.api.votePoll(postId, PollVoteRequest(optionId)).requireData())
            posts[postId] = updated
        }
    }

    fun cancelPollVote(postId: Long) {
        launchWithRollback {
            val updated = MediaUrlResolver.resolvePostMedia(apiClient.api.cancelPollVote(postId).requireData())
            posts[postId] = updated
        }
    }

    suspend fun createPost(content: String, files: List<File>, pollQuestion: String?, pollOptions: List<String>, gifUrls: List<String>) {
        // At most 5 files are uploaded, one after another, and GIF URLs come after them. The total
        // is then capped at 5, so 3 files and 4 GIFs give the 3 uploads plus the first 2 GIFs.
        val mediaUrls = files.take(5).map { file ->
            uploader.uploadImage(file, "post")
        } + gifUrls
        val capped = mediaUrls.take(5)
        // A poll is sent only when a question is given. The options are passed as they are.
        val poll = pollQuestion?.let { CreatePollRequest(it, pollOptions) }
        val postEnvelope = apiClient.api.createPost(
            CreatePostRequest(
                text = content,
                mediaId = capped.firstOrNull(),
                mediaIds = capped.takeIf { it.size > 1 },
                poll = poll,
            ),
        ).requireData()
        val post = MediaUrlResolver.resolvePostMedia(postEnvelope)

        posts[post.id] = post
        // Removing first avoids a duplicate if a poll already added this id, then the post goes to
        // the top.
        feedIds.remove(post.id)
        feedIds.add(0, post.id)
    }

    suspend fun updatePost(postId: Long, content: String, mediaFile: File?, clearMedia: Boolean) {
        val mediaUrl = if (mediaFile != null) {
            uploader.uploadImage(mediaFile, "post")
        } else {
            null
        }
        // changeMedia is true when a file was uploaded or clearMedia is set. Otherwise mediaId is
        // null and changeMedia is false.
        val replaceMedia = mediaUrl != null || clearMedia
        val updatedEnvelope = apiClient.api
            .updatePost(postId, UpdatePostRequest(text = content, mediaId = mediaUrl, changeMedia = replaceMedia))
            .requireData()
        val updated = MediaUrlResolver.resolvePostMedia(updatedEnvelope)

        posts[postId] = updated
    }

    suspend fun createComment(postId: Long, content: String, parentCommentId: Long?, mediaId: String?) {
        val comment = MediaUrlResolver.resolveCommentMedia(
            apiClient.api
                .createComment(postId, CreateCommentRequest(text = content, replyToCommentId = parentCommentId, mediaId = mediaId))
                .requireData(),
        )
        // The comment is created on the server even when the post is not held locally. In that
        // case nothing local changes.
        val current = posts[postId] ?: return
        posts[postId] = current.copy(
            comments = sortComments(current.comments.filterNot { it.id == comment.id } + comment),
        )
    }

    /** Creates the comment and returns the end of the ten-second cooldown before the next one. */
    suspend fun sendComment(postId: Long, text: String, gifId: String?, replyTo: Long?): Long {
        createComment(postId, text, replyTo, gifId)
        // The cooldown end is in epoch milliseconds and is measured after the request returns. If
        // createComment throws, no value is returned.
        return System.currentTimeMillis() + 10_000
    }

    fun deleteComment(postId: Long, commentId: Long) {
        val currentPost = posts[postId] ?: return
        // The comment is removed at once, and rollback restores the whole captured post.
        posts[postId] = currentPost.copy(comments = currentPost.comments.filterNot { comment -> comment.id == commentId })
        launchWithRollback(rollback = { posts[postId] = currentPost }) {
            apiClient.api.deleteComment(commentId).requireSuccess()
        }
    }

    /** Drop a comment from the local state only. */
    fun removeComment(postId: Long, commentId: Long) {
        val current = posts[postId] ?: return
        posts[postId] = current.copy(comments = current.comments.filterNot { it.id == commentId })
    }

    fun voteComment(postId: Long, commentId: Long, like: Boolean) {
        val currentPost = posts[postId] ?: return
        // An unknown post or comment leads to no change and no request.
        val originalComment = currentPost.comments.firstOrNull { it.id == commentId } ?: return
        replaceComment(postId, applyCommentVote(originalComment, like))
        launchWithRollback(rollback = { replaceComment(postId, originalComment) }) {
            // Voting the same way again withdraws the vote.
            val undo = if (like) originalComment.likedByMe else originalComment.dislikedByMe
            if (undo) {
                apiClient.api.removeCommentReaction(commentId).requireSuccess()
            } else {
                apiClient.api.reactComment(commentId, ReactionRequest(if (like) "like" else "dislike")).requireSuccess()
            }
        }
    }

    fun pinComment(postId: Long, commentId: Long, pinned: Boolean) {
        launchWithRollback {
            // The pin response is discarded, and the post is fetched again so the pinned state and
            // order come from the server.
            apiClient.api.pinComment(postId, commentId, PinCommentRequest(pinned)).requireData()
            fetchPost(postId)
        }
    }

    private fun replaceComment(postId: Long, comment: PostComment) {
        val currentPost = posts[postId] ?: return
        posts[postId] = currentPost.copy(
            comments = currentPost.comments.map { if (it.id == comment.id) comment else it },
        )
    }

    fun toggleFollow(userId: String) {
        val currentlyFollowing = isFollowing(userId)
        // The flag flips at once, and rollback restores the value read before the change.
        followedUsers[userId] = !currentlyFollowing
        launchWithRollback(rollback = { followedUsers[userId] = currentlyFollowing }) {
            if (currentlyFollowing) apiClient.api.unfollow(userId).requireSuccess() else apiClient.api.follow(userId).requireSuccess()
        }
    }

    fun loadFollowing() {
        scope.launch {
            runCatching {
                apiClient.api.following(userIdProvider()).requireData()
            }.onSuccess { following ->
                following.forEach { profile ->
                    if (!followedUsers.containsKey(profile.userId)) followedUsers[profile.userId] = true
                }
            }
        }
    }

    suspend fun submitReport(targetId: String, targetType: String, reasons: List<String>, comment: String) {
        // Failures reach the caller, with no rollback and no onError.
        apiClient.api.submitReport(ReportRequest(targetType = targetType, targetId = targetId, reasons = reasons, comment = comment)).requireSuccess()
    }

    private fun launchWithRollback(rollback: () -> Unit = {}, block: suspend () -> Unit) {
        scope.launch {
            // rollback runs before onError, so the state is already restored when the message
            // appears.
            runCatching { block() }.onFailure {
                rollback()
                onError(it.userFacingMessage(languageProvider()))
            }
        }
    }

    companion object {
        /** Pinned first, then by id. */
        fun sortComments(comments: List<PostComment>): List<PostComment> =
            comments.sortedWith(compareByDescending<PostComment> { it.pinned }.thenBy { it.id })
        /**
         * Mirrors the reaction rules: the same vote again withdraws it, and the opposite vote
         * moves it across. For example, a dislike on a liked comment with 4 likes and 1 dislike
         * gives 3 likes and 2 dislikes, with the flags swapped. Decrements are clamped at zero.
         */
        fun applyCommentVote(comment: PostComment, like: Boolean): PostComment {
            return if (like) {
                when {
                    comment.likedByMe -> comment.copy(likes = maxOf(comment.likes - 1, 0), likedByMe = false)
                    comment.dislikedByMe -> comment.copy(likes = comment.likes + 1, dislikes = maxOf(comment.dislikes - 1, 0), likedByMe = true, dislikedByMe = false)
                    else -> comment.copy(likes = comment.likes + 1, likedByMe = true)
                }
            } else if (comment.dislikedByMe) {
                comment.copy(dislikes = maxOf(comment.dislikes - 1, 0), dislikedByMe = false)
            } else if (comment.likedByMe) {
                comment.copy(likes = maxOf(comment.likes - 1, 0), dislikes = comment.dislikes + 1, likedByMe = false, dislikedByMe = true)
            } else {
                comment.copy(dislikes = comment.dislikes + 1, dislikedByMe = true)
            }
        }
}
}
