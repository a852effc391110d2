/*
 * Tests the game overlay's actions. Each one is built as the same coroutine or click object the
 * overlay's UI uses and is invoked directly. A player row opens a direct chat and files reports,
 * and the host's row actions kick and ban a world player. A world's community card opens the
 * community chat at the world's topic, and in a call the primary, secondary and toggle actions
 * mute, deafen and hang up. The last test pins how visibility picks a mode: outside a world and a
 * call, showing switches to the world tab, while hiding keeps whatever mode was set.
 */
package com.belvalor.desktop.overlay

import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.waitFor
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.shared.data.network.CommunityTopicRequest
import com.belvalor.shared.data.network.CreateCommunityRequest
import com.belvalor.shared.data.network.MeshSubscribeRequest
import com.belvalor.shared.data.network.MinecraftWorldPlayerDto
import com.belvalor.shared.data.network.OpenMinecraftWorldRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.serverErrorCode
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.Upload

class GameOverlayTest : StandInTest() {
    /** A signed-up account's controller, built as the program builds it. */
    private fun controller(name: String): AppController = signedUpController(server, scope, name)

    @Test
    fun `a player's row opens the conversation in the overlay's chat tab and reports the player`() {
        val anna = controller("anna")
        val ben = MinecraftWorldPlayerDto(userId = controller("ben").user.userId, username = "ben")
        assertTrue(!anna.overlay.isVisible())

        // The user action shows the overlay and switches it to Chat with the player's direct
        // thread active, while the chat panel flag itself stays false.
        sendUserAction(anna, ben)
        assertTrue(anna.overlay.isVisible() && !anna.overlay.isChatOpen)
        assertEquals(OverlayState.OverlayMode.Chat, anna.overlay.mode)
        // The direct thread is keyed by the other user's id.
        assertEquals(ben.userId, (anna.chat.activeChat as DirectChatViewModel).threadId)
        (anna.chat.activeChat as DirectChatViewModel).sendText("See you on the island")
        waitFor("the message sent from the overlay") {
            // The thread is read back through the API on each poll, because the send completes
            // only after sendText returns.
            runBlocking { anna.container.apiClient.api.directChatMessages(ben.userId).requireData() }.messages.map { it.text } == listOf("See you on the island")
        }

        // invokeWithScope is a member extension of the coroutine object, so with(...) brings it
        // into reach; it runs to completion inside runBlocking. Success shows as the toast.
        runBlocking { with(SubmitReportCoroutine(anna, anna.container, ben, "Island")) { invokeWithScope() } }
        assertEquals("Report sent", anna.toast)
    }

    @Test
    fun `the host kicks a player from the world, a banned player cannot come back`() {
        val host = controller("dana")
        val guest = controller("eli")
        val roomId = runBlocking { host.container.apiClient.api.openMinecraftWorld(OpenMinecraftWorldRequest("Island")).requireData().id }
        val player = MinecraftWorldPlayerDto(userId = guest.user.userId, username = "eli")
        // runCatching turns a refused join into a failed Result whose exception carries the
        // server's error code, instead of throwing out of the test.
        fun join() = runBlocking { runCatching { guest.container.apiClient.api.joinMinecraftWorld(roomId).requireData() } }
        fun players() = runBlocking { host.container.apiClient.api.minecraftWorldDetails(roomId).requireData() }.players.map { it.userId }
        // Counts the completion callbacks: one from the kick and one from the ban, so 2 at the
        // end.
        var done = 0

        // The overlay's rows draw a player's uploaded avatar from the world's details.
        synchronized(server.store) {
            // An empty upload is enough here, because the world's details only carry the upload's
            // id as avatarUri, as the next assertion shows.
            server.store.uploads["eli-face"] = Upload(guest.user.userId, "avatar", "image/png", ByteArray(0))
            server.store.user(guest.user.userId)!!.avatarId = "eli-face"
        }
        join().getOrThrow()
        val eli = runBlocking { host.container.apiClient.api.minecraftWorldDetails(roomId).requireData() }.players.single { it.userId == guest.user.userId }
        assertEquals("eli-face", eli.avatarUri)
        runBlocking { with(KickWorldPlayerCoroutine({ done++ }, host, roomId, player)) { invokeWithScope() } }
        // After the kick only the host remains. The guest can still join again, as the next line
        // shows, so a kick does not bar a return.
        assertEquals(listOf(host.user.userId), players())
        join().getOrThrow()
        runBlocking { with(BanWorldPlayerCoroutine({ done++ }, host, roomId, player)) { invokeWithScope() } }
        assertEquals(listOf(host.user.userId), players())
        // After the ban, the join fails with the "world_banned" error code.
        assertEquals("world_banned", join().exceptionOrNull()?.serverErrorCode())
        assertEquals(2, done)
    }

    @Test
    fun `the world's community opens in the overlay at the world's topic and takes a message`() {
        val host = controller("fay")
        val guest = controller("gus")
        val api = host.container.apiClient.api
        // The world is opened linked to a community and one of its topics, so its details carry
        // that community.
        val (roomId, topicId) = runBlocking {
            val community = api.createCommunity(CreateCommunityRequest("Island folk", "About")).requireData()
            val topic = api.createCommunityTopic(community.id, CommunityTopicRequest("Builds", "", "", false, 0)).requireData()
            api.openMinecraftWorld(OpenMinecraftWorldRequest("Island", communityId = community.id, topicId = topic.id)).requireData().id to topic.id
        }
        // The !! fails the test if the details come back without a linked community.
        val community = runBlocking { guest.container.apiClient.api.minecraftWorldDetails(roomId).requireData() }.world?.community!!
        assertEquals("Island folk" to "Builds", community.communityName to community.topicName)
        // What the community card's Join does.
        runBlocking {
            guest.container.apiClient.api.joinCommunity(community.communityId).requireData()
            // The topic subscription takes the kind "topic" and the topic id as a string.
            guest.container.apiClient.api.meshSubscribe(roomId, MeshSubscribeRequest("topic", topicId.toString())).requireSuccess()
        }

        // The click switches the overlay to Chat and opens the community chat already set to the
        // world's topic.
        WorldCommunityClick(guest, community).invoke()
        assertEquals(OverlayState.OverlayMode.Chat, guest.overlay.mode)
        val chat = guest.chat.activeChat as CommunityChatViewModel
        assertEquals(community.communityId to topicId, chat.communityId to chat.selectedTopicId)
        // The view model has its ids at once but loads the community afterwards, so sending waits
        // for it.
        waitFor("the community to load") { chat.community != null }
        chat.sendText("Who builds the bridge?")
        waitFor("the message in the world's topic") {
            runBlocking { api.communityMessages(community.communityId, topicId = topicId).requireData() }.messages.map { it.body } == listOf("Who builds the bridge?")
        }
    }

    @Test
    fun `in a call the overlay opens on the call tab, whose buttons mute, turn the sound off and hang up`() {
        val hal = controller("hal")
        val ivy = controller("ivy")
        // Both accounts must be online before the call is placed; isOnline is read fresh from the
        // server on each poll.
        waitFor("both sockets") { runBlocking { listOf(hal, ivy).all { it.container.authRepository.fetchCurrentUser().isOnline } } }
        hal.calling.placeCall(ivy.user.userId, "Ivy", null, "", "")
        waitFor("the ring") { ivy.calling.callState.incoming != null }
        ivy.calling.acceptCall()
        // This poll allows up to 30 000 ms for both links to connect.
        waitFor("both links connected", 30_000) { hal.call.state.isConnected && ivy.call.state.isConnected }

        hal.overlay.toggleVisible()
        // With a call up, showing the overlay picks the Call tab.
        assertEquals(OverlayState.OverlayMode.Call, hal.overlay.mode)
        // Each action changes state that the peer can see: first muted, then deafened, each read
        // from the other account's call state.
        onPrimaryAction(hal.call)
        waitFor("Ivy to see Hal muted") { ivy.call.state.peerMuted }
        onSecondaryAction(hal.call)
        waitFor("Ivy to see Hal's sound off") { ivy.call.state.peerDeafened }
        // The toggle action with true hangs up. The callee then clears both its active call and
        // its session.
        onToggleAction(true, hal, hal.call)
        waitFor("the call to end on Ivy's side") { ivy.calling.callState.active == null && !ivy.call.state.hasSession }
    }

    @Test
    fun `showing the overlay outside a world and a call opens the world tab, hiding keeps the mode`() {
        val overlay = controller("cleo").overlay
        // The Chat mode set before showing is replaced, because with no world and no call, showing
        // the overlay picks World.
        overlay.setMode(OverlayState.OverlayMode.Chat)
        overlay.toggleVisible()
        assertEquals(OverlayState.OverlayMode.World, overlay.mode)
        overlay.setMode(OverlayState.OverlayMode.Call)
        // hide only changes visibility; the mode stays Call.
        overlay.hide()
        assertTrue(!overlay.isVisible())
        assertEquals(OverlayState.OverlayMode.Call, overlay.mode)
    }

    companion object {
        init {
            System.setProperty("pickle.dataDir", Files.createTempDirectory("game-overlay-data").toString())
        }
    }
}
