/*
 * Exercises the feed screens through the controller's postFeed and the action objects the screens
 * build, with two accounts sharing one server. Live updates such as new posts, edits, comments,
 * likes and deletions only arrive once an account's chat is started and its event handler
 * collects. pendingPost therefore sets that up first and waits for the server to report the socket
 * online. Hashtag tests drive creation, subscription and paging, reading results from the same
 * mutable states a screen would show. Comment, poll and upload tests read the post back from the
 * other account to confirm what the server stored.
 */
package com.belvalor.desktop.ui.feed

import com.belvalor.desktop.app.signedUpController
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.waitFor
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.Hashtag
import java.awt.image.BufferedImage
import java.net.URLEncoder
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FeedScreensTest : StandInTest(Dispatchers.IO) {
    /**
     * Runs when the class loads, before any controller is built, so the data-directory property
     * points at a fresh temporary folder.
     */
    companion object {
        init {
            System.setProperty("pickle.dataDir", Files.createTempDirectory("pickle-data").toString())
        }
    }

    /** A signed-up account's controller, built as the program builds it after sign-in. */
    private fun controller(name: String = "anna"): AppController = signedUpController(server, scope, name)

    /** Ben follows Anna with his event socket open; Anna posts, and the post waits in Ben's pending bar. Answers its id. */
    private suspend fun pendingPost(anna: AppController, ben: AppController): Long {
        // The follow is sent before the socket opens. The later wait checks both the local flag
        // and the server's following list.
        ben.postFeed.toggleFollow(anna.user.userId)
        ben.chat.onStart()
        ben.eventHandler.startCollecting()
        waitFor("ben's socket") { runBlocking { ben.container.authRepository.fetchCurrentUser().isOnline } }
        waitFor("the follow") { ben.postFeed.isFollowing(anna.user.userId) && runBlocking { ben.container.apiClient.api.following(ben.user.userId).requireData().isNotEmpty() } }

        anna.postFeed.createPost("Hello Ben", emptyList(), null, emptyList(), emptyList())
        // The newly created post is the first id in feedIds.
        val id = anna.postFeed.feedIds.first()
        // A followed account's new post goes to pendingIds, not feedIds, until the pending bar is
        // shown.
        waitFor("the pending post") { id in ben.postFeed.pendingIds }
        return id
    }

    @Test
    fun `a followed account's new post waits in the pending bar until shown`() = runBlocking {
        val anna = controller("anna")
        val ben = controller("ben")
        val id = pendingPost(anna, ben)
        assertFalse(id in ben.postFeed.feedIds)

        ben.postFeed.showPendingPosts()
        // Showing the pending posts puts them at the head of the feed with their text loaded.
        assertEquals(id, ben.postFeed.feedIds.first())
        assertEquals("Hello Ben", ben.postFeed.posts[id]?.text)
    }

    @Test
    fun `a post its author deletes leaves the pending bar`() = runBlocking {
        val anna = controller("anna")
        val ben = controller("ben")
        val id = pendingPost(anna, ben)
        // The deletion also removes the post from the pending bar, so showing the bar afterwards
        // adds nothing.
        anna.postFeed.deletePost(id)
        waitFor("the pending post to go") { id !in ben.postFeed.pendingIds }
        ben.postFeed.showPendingPosts()
        assertFalse(id in ben.postFeed.feedIds)
    }

    @Test
    fun `an edit, a comment and a like reach the other account's card while it is shown`() = runBlocking {
        val anna = controller("anna")
        val ben = controller("ben")
        val id = pendingPost(anna, ben)
        ben.postFeed.showPendingPosts()
        // The author needs a live socket too, because the like has to travel back to her card.
        anna.eventHandler.startCollecting()
        anna.chat.onStart()
        waitFor("anna's socket") { runBlocking { anna.container.authRepository.fetchCurrentUser().isOnline } }

        anna.postFeed.updatePost(id, "Hello again", null, false)
        waitFor("the edit on Ben's card") { ben.postFeed.posts[id]?.text == "Hello again" }
        anna.postFeed.sendComment(id, "First", null, null)
        waitFor("the comment on Ben's card") { ben.postFeed.posts[id]?.comments?.map { it.text } == listOf("First") }
        ben.postFeed.toggleLike(id)
        waitFor("the like on Anna's card") { anna.postFeed.posts[id]?.likes == 1 }
    }

    @Test
    fun `create and subscribe to a hashtag, then page back through its posts`() = runBlocking {
        val controller = controller()
        val vm = controller.container
        val api = vm.apiClient.api
        val tags = mutableStateOf<List<Hashtag>>(emptyList())
        val input = mutableStateOf("pickle")
        val error = mutableStateOf<String?>(null)
        // The action runs in the test scope and leaves the created tag in the tags state.
        CreateHashtagAction(api, "pickle", controller, tags, input, error, vm).runSuspend(scope)
        assertEquals(listOf("pickle"), tags.value.map { it.name })

        val clicks = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        HashtagToggleAction(tags.value.single(), clicks, tags, api, controller, vm).invoke()
        // The toggle launches its work on the clicks scope. Joining all of that scope's child jobs
        // waits for the work before the server is checked.
        clicks.coroutineContext.job.children.toList().joinAll()
        assertEquals(listOf("pickle"), api.hashtags("subscribed", "name", 10, 0).requireData().items.map { it.name })

        // There are 35 tagged posts plus one untagged post, which must never appear in the hashtag
        // list.
        repeat(35) { controller.postFeed.createPost("Post $it #pickle", emptyList(), null, emptyList(), emptyList()) }
        controller.postFeed.createPost("Off topic", emptyList(), null, emptyList(), emptyList())
        val loading = mutableStateOf(false)
        val hasMore = mutableStateOf(true)
        val ids = mutableStateOf<List<Long>>(emptyList())
        val message = mutableStateOf("")
        RefreshHashtagPosts(loading, api, "pickle", controller.postFeed, ids, hasMore, message, vm).runSuspend(scope)
        // The first page holds 30 of the 35 tagged posts.
        assertEquals(30, ids.value.size)

        // Emitting index 29, the last row of the first page, loads the next page. The other 5
        // posts join, giving all 35 newest first, and hasMore turns false because nothing is left.
        LoadNextPageCollector(LazyListState(), loading, hasMore, ids, api, "pickle", controller.postFeed, message, vm).emit(29)
        assertEquals((0 until 35).map { "Post $it #pickle" }.reversed(), ids.value.map { controller.postFeed.posts[it]?.text })
        assertFalse(hasMore.value)
        assertEquals("", message.value)
    }

    @Test
    fun `comment, reply, react, report and delete a comment as the comments panel does`() = runBlocking {
        val annasController = controller("anna")
        val anna = annasController.postFeed
        val ben = controller("ben").postFeed
        anna.createPost("Hello", emptyList(), null, emptyList(), emptyList())
        val postId = anna.feedIds.first()
        ben.fetchPost(postId)
        // Fetched afresh each time, as the panel's refresh loop does.
        val annaSees = { runBlocking { anna.fetchPost(postId) }; anna.posts[postId]!!.comments }

        // sendComment answers a time in milliseconds at least 9 000 ms past the current time.
        assertTrue(ben.sendComment(postId, "First", null, null) >= System.currentTimeMillis() + 9_000)
        val first = ben.posts[postId]!!.comments.single()
        anna.fetchPost(postId)
        // The last argument is the id of the comment being answered, which makes the new comment a
        // reply that carries the replied-to author's display name.
        anna.sendComment(postId, "Thanks", null, first.id)
        val reply = anna.posts[postId]!!.comments.last()
        assertEquals("ben", reply.replyToDisplayName)

        ben.fetchPost(postId)
        ben.voteComment(postId, reply.id, true)
        waitFor("the like") { annaSees().last().likes == 1 }
        // A dislike after a like replaces it: likes go from 1 to 0 and dislikes go to 1.
        ben.voteComment(postId, reply.id, false)
        waitFor("the dislike") { annaSees().last().let { it.likes == 0 && it.dislikes == 1 } }
        val reportError = mutableStateOf<String?>(null)
        // The comment is reported by its id as a string with target type "comment". A null error
        // afterwards means the report went through.
        submitReport(annasController, first.id.toString(), "comment", mutableStateOf(setOf("spam")), mutableStateOf(""), annasController.container, {}, reportError, mutableStateOf(true))
        assertEquals(null, reportError.value)
        ben.deleteComment(postId, first.id)
        waitFor("the deletion") { annaSees().map { it.text } == listOf("Thanks") }
        // Read from the store directly: the report remains after the comment is deleted.
        assertEquals(listOf("comment" to first.id.toString()), server.store.reports.map { it.targetType to it.targetId })
    }

    @Test
    fun `publish a post with a picture and a poll from the composer, vote and take the vote back`() = runBlocking {
        val anna = controller("anna")
        val ben = controller("ben").postFeed
        // A short helper that makes String mutable states.
        val state = { value: String -> mutableStateOf(value) }
        val error = state("")
        val picture = Files.createTempFile("tea", ".png").toFile()
        // An 8 by 8 PNG is written so the composer has a real image file to upload.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture)
        PublishPostCoroutine(
            anna, listOf("Tea", "Coffee"), state("Which?"), mutableStateOf(listOf(picture)), state("Tea or coffee?"), mutableStateOf(true),
            mutableStateOf(emptyList()), anna.container, mutableStateOf(listOf("Tea", "Coffee")), error, mutableStateOf(true),
        ).publish(scope)
        assertEquals("", error.value)
        val postId = anna.postFeed.feedIds.first()
        ben.fetchPost(postId)
        val coffee = ben.posts[postId]!!.poll!!.options.last()
        val upload = synchronized(server.store) { server.store.uploads.keys.single() }
        // Only one upload exists, and the post's mediaUri ends with its URL-encoded id.
        assertTrue(ben.posts[postId]!!.mediaUri!!.endsWith(URLEncoder.encode(upload, "UTF-8")))

        ben.votePoll(postId, coffee.id)
        waitFor("the vote") { ben.posts[postId]!!.poll!!.myOptionId == coffee.id }
        anna.postFeed.fetchPost(postId)
        // The options are in the order Tea, Coffee, so one vote on Coffee gives counts of 0 and 1.
        assertEquals(listOf(0, 1), anna.postFeed.posts[postId]!!.poll!!.options.map { it.votes })
        ben.cancelPollVote(postId)
        // Taking the vote back drops totalVotes to 0.
        waitFor("the withdrawal") { ben.posts[postId]!!.poll!!.totalVotes == 0 }
    }
}
