/*
 * Checks the pure ordering helpers of the feed: FeedPartitioner's split of polled posts, and the
 * comparators that put pinned posts and comments first.
 */
package com.belvalor.desktop.app

import com.belvalor.desktop.net.AuthApiClient
import com.belvalor.desktop.net.DeviceIdentity
import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.sessionCodec
import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.shared.domain.model.Post
import com.belvalor.shared.domain.model.PostComment
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FeedOrderTest {
    /**
     * Only id, author, text and pinned vary; the other fields are fixed blanks.
     */
    private fun post(id: Long, author: String, pinned: Boolean = false) =
        Post(id, author, "", "", "", null, "post $id", null, pinned = pinned)

    private fun comment(id: Long, pinned: Boolean = false) =
        PostComment(id, "u", "", "", "", null, text = "c$id", pinned = pinned)

    @Test
    fun `a poll splits only unseen newer posts into mine and others, newest first`() {
        val fresh = listOf(post(5, "me"), post(8, "bob"), post(9, "me"), post(10, "bob"), post(12, "eve"), post(7, "me"))
        // Known ids 3 and 7 and deleted 10 drop out, and 5 is older than the newest known id 7,
        // which leaves 9 for me and 12 and 8 for others.
        val split = FeedPartitioner.splitFeed(fresh, knownPostIds = listOf(3, 7), deletedPostIds = listOf(10), currentUserId = "me")
        assertEquals(listOf(9L), split.mine)
        assertEquals(listOf(12L, 8L), split.others)
    }

    @Test
    fun `pinned posts and comments come first, then posts newest and comments oldest first`() {
        val dir = Files.createTempDirectory("order")
        val client = AuthApiClient(SessionStore(dir.resolve("session.bin"), sessionCodec()), DeviceIdentity.loadOrCreate(dir), "http://127.0.0.1:9/")
        val feed = PostFeed(client, CoroutineScope(Job()), { "me" }, {}, { AppLanguage.English })
        feed.putPosts(listOf(post(3, "me"), post(7, "me", pinned = true), post(9, "me")))
        // 4 is not loaded and counts as unpinned.
        assertEquals(listOf(7L, 9L, 4L, 3L), listOf(3L, 9L, 7L, 4L).sortedWith(ThenByPostIdComparator(PinnedPostComparator(feed))))

        val comments = listOf(comment(4), comment(2), comment(6, pinned = true), comment(1))
        // Comments run the other way: pinned 6 first, then 1, 2, 4 by ascending id, and
        // sortComments must give the same order as the explicit comparator chain.
        assertEquals(listOf(6L, 1L, 2L, 4L), comments.sortedWith(ThenByCommentIdComparator(PinnedCommentComparator())).map { it.id })
        assertEquals(listOf(6L, 1L, 2L, 4L), PostFeed.sortComments(comments).map { it.id })
    }
}
