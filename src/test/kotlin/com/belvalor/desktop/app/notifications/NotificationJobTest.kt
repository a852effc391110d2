/*
 * Drives a signed-up account's notifications view model end to end against the test server. Other
 * accounts act through their own API clients, and until waits for the list, badge and route to
 * catch up. The tests cover friend requests answered from the list, including one withdrawn before
 * the answer, category filters with a quick switch, opening rows, and birthday notes whose
 * greeting goes into a direct chat. They also cover desktop alerts that fire only while the window
 * is hidden. The server's unread count is polled directly, so reads are confirmed on the server
 * and not only in the local model.
 */
package com.belvalor.desktop.app.notifications

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.until
import com.belvalor.shared.data.network.CreateCommentRequest
import com.belvalor.shared.data.network.CreatePostRequest
import com.belvalor.shared.data.network.requireData
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NotificationJobTest : StandInTest(Dispatchers.IO) {
    /**
     * Each account sends a request to the other, so both directions are asked; the birthday test
     * uses this to make the two friends before it expects the note.
     */
    private suspend fun AppController.friendWith(other: AppController) {
        container.apiClient.api.requestFriend(other.user.userId).requireData()
        other.container.apiClient.api.requestFriend(user.userId).requireData()
    }

    @Test
    fun `a friend request arrives with the unread badge, is accepted from it, and mark all read clears the badge`() = runBlocking {
        val anna = signedUpController(server, scope, "Anna")
        val boris = signedUpController(server, scope, "Boris")
        val vera = signedUpController(server, scope, "Vera")
        anna.loadHomeData()
        val notifications = anna.notifications
        notifications.reload()
        // Waits until polling runs and the chat connection is up, so the request sent next happens
        // after Anna is listening and must arrive through that live path.
        until { notifications.polling && anna.chat.getConnection().connected.value }

        boris.container.apiClient.api.requestFriend(anna.user.userId).requireData()
        until { notifications.items.any { it.type == "friend_request" } }
        assertEquals(1, notifications.unreadCount)
        notifications.respondToFriendRequest(notifications.items.single(), accept = true)
        // The accept runs asynchronously, so the server's friend state is checked only once
        // handledRequestIds has an entry.
        until { notifications.handledRequestIds.isNotEmpty() }
        assertEquals("friends", anna.container.apiClient.api.friendState(boris.user.userId).requireData().status)

        // A request withdrawn before the answer loses its buttons and says so.
        vera.container.apiClient.api.requestFriend(anna.user.userId).requireData()
        until { notifications.items.size == 2 }
        vera.container.apiClient.api.cancelFriendRequest(anna.user.userId).requireData()
        // first() must be Vera's request for the withdrawn toast to appear, so the list is
        // expected newest first.
        notifications.respondToFriendRequest(notifications.items.first(), accept = false)
        until { anna.toast == "The request was withdrawn" }
        // An answer that fails because the request was withdrawn still counts as handled, which
        // leaves two handled ids.
        assertEquals(2, notifications.handledRequestIds.size)

        assertEquals(1, notifications.unreadCount)
        notifications.markAllRead()
        // The read reaches the server asynchronously, so the server's count is polled every 20 ms
        // for up to ten seconds before the local rows are checked.
        withTimeout(10_000) { while (anna.container.apiClient.api.notifications().requireData().unreadCount != 0) delay(20) }
        assertTrue(notifications.items.all { it.isRead })
    }

    @Test
    fun `the list shows one category at a time and a row opens its target`() = runBlocking {
        val anna = signedUpController(server, scope, "Anna")
        val boris = signedUpController(server, scope, "Boris")
        val api = boris.container.apiClient.api
        val post = anna.container.apiClient.api.createPost(CreatePostRequest("Hello", null)).requireData()
        api.follow(anna.user.userId)
        api.likePost(post.id)
        api.createComment(post.id, CreateCommentRequest("Nice")).requireData()
        val notifications = anna.notifications

        // Each category is paired with the one notification type it should show; Boris produced
        // exactly one of each before the loop.
        for ((category, type) in listOf("followers" to "user_follow", "likes" to "post_like", "comments" to "post_comment")) {
            notifications.changeFilter(category)
            until { notifications.items.isNotEmpty() }
            assertEquals(listOf(type), notifications.items.map { it.type })
        }
        // A category chosen while the previous one still loads gets its own list.
        notifications.changeFilter("followers")
        notifications.changeFilter("likes")
        until { notifications.items.isNotEmpty() }
        assertEquals(listOf("post_like"), notifications.items.map { it.type })
        notifications.changeFilter("all")
        until { notifications.items.size == 3 }
        // All three rows are still unread, because filtering marks nothing read.
        assertEquals(3, notifications.unreadCount)

        // Opening a row goes to its target and marks it read.
        notifications.openNotification(notifications.items.single { it.type == "user_follow" })
        assertEquals(AppDestination.ProfileDestination(boris.user.userId), anna.route)
        // Opening the follow row marks it read on the server, so the count drops from 3 to 2; it
        // is polled because the mark is sent asynchronously.
        withTimeout(10_000) { while (anna.container.apiClient.api.notifications().requireData().unreadCount != 2) delay(20) }
    }

    @Test
    fun `a friend's birthday is noted once and its greeting goes into their chat`() = runBlocking {
        val anna = signedUpController(server, scope, "Anna")
        val boris = signedUpController(server, scope, "Boris")
        anna.friendWith(boris)
        // The store is shared with the server's request threads, so it is edited under its lock; a
        // birth date exactly 20 years before today in UTC makes today Boris's birthday.
        synchronized(server.store) {
            server.store.user(boris.user.userId)!!.birthDate = LocalDate.now(ZoneOffset.UTC).minusYears(20).toString()
        }
        val notifications = anna.notifications
        notifications.reload()
        until { notifications.items.isNotEmpty() }
        // Reloading again after the list arrived checks that the birthday note is not added twice,
        // which single below would reject.
        notifications.reload()
        until { !notifications.loading }
        // The friendship itself left Anna a friend_request_accepted note.
        val note = notifications.items.single { it.type == "friend_birthday" }

        // Switches the route to Connect and opens Boris's direct chat with the default greeting,
        // in Anna's language, already in the input.
        notifications.openChatFor(note)
        assertEquals(AppDestination.ConnectDestination, anna.route)
        val chat = anna.chat.activeChat as DirectChatViewModel
        assertEquals(boris.user.userId, chat.threadId)
        assertEquals(NotificationTextFormatter.defaultTitle(anna.container.language), chat.input.text)
    }

    @Test
    fun `a desktop alert shows only while the window is hidden and opens its sender`() = runBlocking {
        val anna = signedUpController(server, scope, "Anna")
        val boris = signedUpController(server, scope, "Boris")
        val vera = signedUpController(server, scope, "Vera")
        val alerts = mutableListOf<String>()
        val notifications = anna.notifications
        // Only titles are recorded; the second argument is ignored.
        notifications.onNotify = { title, _ -> alerts += title }
        vera.container.apiClient.api.follow(anna.user.userId)
        // Each follow is awaited separately while the window is visible, so neither may raise an
        // alert, as the single Boris entry below shows.
        notifications.onResume()
        until { notifications.unreadCount == 1 }
        boris.container.apiClient.api.follow(anna.user.userId)
        notifications.onResume()
        until { notifications.unreadCount == 2 }

        // From here the window counts as hidden, so the next new notification raises an alert
        // titled with the sender's name.
        anna.onHiddenToTray()
        boris.container.apiClient.api.requestFriend(anna.user.userId).requireData()
        notifications.onResume()
        until { alerts.isNotEmpty() }
        assertEquals(listOf("Boris"), alerts)

        // Follows the last alert, Boris's request, to his profile.
        notifications.openPendingTarget()
        assertEquals(AppDestination.ProfileDestination(boris.user.userId), anna.route)
    }
}
