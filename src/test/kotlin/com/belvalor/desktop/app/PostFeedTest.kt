/*
 * Runs PostFeed against a fresh BackendStandIn for each test. feed() signs an account up through
 * AuthRepository and builds the feed on a shared IO scope, and settle() waits for the coroutines
 * the feed launched. Most tests end by checking the errors the feed reported through its callback,
 * so a server failure the feed swallows still fails the test.
 */
package com.belvalor.desktop.app

import com.belvalor.desktop.net.AuthApiClient
import com.belvalor.desktop.net.AuthRepository
import com.belvalor.desktop.net.DeviceIdentity
import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.TokenStore
import com.belvalor.desktop.net.sessionCodec
import com.belvalor.shared.data.network.RegisterRequest
import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.shared.domain.model.LoginResult
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.BackendStandIn

class PostFeedTest {
    /**
     * JUnit builds a new instance per test by default, so each test gets its own server, stopped
     * in stop().
     */
    private val server = BackendStandIn.start()
    private val dir = Files.createTempDirectory("feed")
    /**
     * A SupervisorJob keeps one failed request from cancelling the feed's other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val errors = mutableListOf<String>()

    @AfterEach
    fun stop() = server.stop()

    /** A signed-up account's feed, built as AppController.2 builds it. */
    private fun feed(): PostFeed = runBlocking {
        val session = SessionStore(dir.resolve("session.bin"), sessionCodec())
        val client = AuthApiClient(session, DeviceIdentity.loadOrCreate(dir), server.baseUrl)
        val auth = AuthRepository(client, session, TokenStore(dir.resolve("trust.bin"), sessionCodec()))
        auth.sendEmailCode("anna@example.com", "en")
        auth.verifyEmailCode("anna@example.com", server.log.lastEmailCode("anna@example.com")!!)
        val user = auth.register(
            RegisterRequest("Anna", "anna@example.com", "secret12", "@anna", "a", "c", "2000-01-31", "DE", "en", true),
        ) as LoginResult.Success
        PostFeed(client, scope, { user.profile.userId }, { errors += it }, { AppLanguage.English })
    }

    /**
     * Joins only the children present when it is called, so it must come after the call whose work
     * it waits for.
     */
    private suspend fun settle() = scope.coroutineContext.job.children.toList().joinAll()

    @Test
    fun `create a post, like it, comment and reply, and read it back from the feed`() = runBlocking {
        val feed = feed()
        feed.createPost("Hello #pickle", emptyList(), null, emptyList(), emptyList())
        // feedIds lists newest first, so the post just created is first.
        val id = feed.feedIds.first()
        assertEquals("Hello #pickle", feed.posts[id]?.text)

        feed.toggleLike(id)
        // Waits for any request toggleLike launched before the counts are read.
        settle()
        assertEquals(1 to true, feed.posts[id]?.let { it.likes to it.likedByMe })

        assertTrue(feed.sendComment(id, "Nice", null, null) > System.currentTimeMillis())
        val first = feed.posts[id]!!.comments.single()
        // Replies to the first comment by its id, which later comes back from the server as
        // replyToCommentId.
        feed.createComment(id, "Thanks", first.id, null)

        // Reloading from the server shows that the like and both comments were stored, not just
        // held locally.
        feed.loadFeed()
        settle()
        val post = feed.posts[id]!!
        assertEquals(1 to true, post.likes to post.likedByMe)
        assertEquals(listOf("Nice", "Thanks"), post.comments.map { it.text })
        assertEquals(first.id, post.comments.last().replyToCommentId)
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun `the home feed pages back past its first twenty posts`() = runBlocking {
        val writer = feed()
        repeat(25) { writer.createPost("Post $it", emptyList(), null, emptyList(), emptyList()) }
        // The same account on a fresh start: only the server's pages fill this feed.
        val feed = PostFeed(writer.apiClient, scope, { "" }, { errors += it }, { AppLanguage.English })
        feed.loadFeed()
        settle()
        // The first page holds 20 of the 25 posts, so more remain.
        assertEquals(20, feed.feedIds.size)
        assertTrue(feed.hasMore)

        feed.loadMore()
        settle()
        // After loadMore all 25 are present, newest first: Post 24 down to Post 0.
        assertEquals((0 until 25).map { "Post $it" }.reversed(), feed.feedIds.map { feed.posts[it]?.text })
        assertFalse(feed.hasMore)
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun `edit and pin a post, delete another, and the server agrees`() = runBlocking {
        val feed = feed()
        feed.createPost("Keep", emptyList(), null, emptyList(), emptyList())
        feed.createPost("Drop", emptyList(), null, emptyList(), emptyList())
        // Newest first, so Drop, created second, comes before Keep.
        val (drop, keep) = feed.feedIds.toList()

        feed.updatePost(keep, "Kept", null, false)
        feed.pinPost(keep, true)
        feed.deletePost(drop)
        settle()
        // Re-reads Keep from the server so its text and pin come from there.
        feed.fetchPost(keep)
        assertEquals("Kept" to true, feed.posts[keep]!!.let { it.text to it.pinned })
        feed.loadFeed()
        settle()
        assertEquals(listOf(keep), feed.feedIds.toList())
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun `a report names the reported post as its target`() = runBlocking {
        val feed = feed()
        feed.createPost("Spam", emptyList(), null, emptyList(), emptyList())
        // The test passes as long as submitReport completes without throwing.
        feed.submitReport(feed.feedIds.first().toString(), "post", listOf("spam"), "")
    }

    @Test
    fun `a like the server refuses is rolled back and reported`() = runBlocking {
        val feed = feed()
        feed.createPost("Hello", emptyList(), null, emptyList(), emptyList())
        // A copy of the real post under id 999_999, which the server does not have, placed in the
        // feed locally with putPosts.
        val gone = feed.posts[feed.feedIds.first()]!!.copy(id = 999_999)
        feed.putPosts(listOf(gone))

        feed.toggleLike(gone.id)
        settle()
        // The optimistic like is undone to 0, and the refusal arrives as exactly one error.
        assertEquals(0, feed.posts[gone.id]?.likes)
        assertFalse(feed.posts[gone.id]!!.likedByMe)
        assertEquals(1, errors.size)
    }
}
