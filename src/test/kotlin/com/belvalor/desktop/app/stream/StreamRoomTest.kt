/*
 * Drives two signed-up app controllers, a host and a watcher, against one test backend and checks
 * stream features end to end: gifts and rewards, polls, moderation, pop-out, restream links,
 * costreams and chat rules. Each test goes live through the host's studio and opens the stream for
 * the watcher. It then calls the view models and waits for state that arrives asynchronously,
 * often also reading the server's store directly under its lock. Screen tests render the studio or
 * watch screen in an off-screen Compose scene and press labelled controls. The after-each hook
 * ends both sides' streams so no session outlives its test.
 */
package com.belvalor.desktop.app.stream

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import com.belvalor.desktop.app.press
import com.belvalor.desktop.app.texts
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.waitFor
import com.belvalor.desktop.ui.settings.runSuspend
import com.belvalor.shared.data.network.StreamChatRequest
import com.belvalor.shared.domain.model.UserSuggestion
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.serverErrorCode
import com.belvalor.shared.domain.model.LiveStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import androidx.compose.runtime.mutableStateOf
import com.belvalor.desktop.ui.stream.AcceptGameAction
import com.belvalor.desktop.ui.stream.AppSection
import com.belvalor.desktop.ui.stream.StudioScreen
import com.belvalor.desktop.ui.stream.WatchScreen
import com.belvalor.desktop.ui.stream.CancelGameAction
import com.belvalor.desktop.ui.stream.CostreamGamesUtils
import com.belvalor.desktop.ui.stream.ProposeGameAction
import com.belvalor.shared.data.network.costreamgames.GameVoteBody
import stubs.backend.PlatformLink

/** Gifts, polls, the host's viewer moderation and costreams between two programs on the stand-in. */
class StreamRoomTest : StandInTest(Dispatchers.IO) {
    /**
     * By default JUnit builds a new test instance per test, so each test signs up a fresh host and
     * watcher from the base class's server and scope.
     */
    private val host = signedUpController(server, scope, "Host")
    private val watcher = signedUpController(server, scope, "Watcher")

    /**
     * Runs after every test, failed ones included, so a live stream or open watch session cannot
     * leak into the next test. It stops only the host's studio, so tests that put the watcher live
     * stop the watcher's studio themselves.
     */
    @AfterEach
    fun leaveStreams() {
        host.studio.stopAll()
        watcher.closeStream()
    }

    /** [controller] goes live from the studio with OBS as the source, so nothing is captured. */
    private fun goLive(controller: AppController, title: String): LiveStream {
        val studio = controller.studio
        studio.title = title
        studio.captureSource = CaptureSource.Obs
        studio.startStream()
        // The wait needs both the stream record and the studio's live session, because callers use
        // the returned stream and often read host.studio.liveSession!! straight after.
        waitFor("$title live") { studio.currentStream != null && studio.liveSession != null }
        return studio.currentStream!!
    }

    /**
     * Opens the stream as the watcher and waits until the session reports exactly one viewer,
     * which holds only while the watcher is the sole viewer; returns that session for the test to
     * drive.
     */
    private fun watch(stream: LiveStream): LiveStreamViewModel {
        watcher.openStream(stream.id)
        waitFor("the watcher's session") { watcher.liveSession?.stream?.viewerCount == 1L }
        return watcher.liveSession!!
    }

    /** The host's stream "First" takes the watcher's live stream "Second" as its costream partner. */
    private fun costream(): Pair<LiveStream, LiveStream> {
        val first = goLive(host, "First")
        val second = goLive(watcher, "Second")
        val hostStudio = host.studio
        val guestStudio = watcher.studio
        // The host first opens itself to costream requests, and the wait reads the server store
        // under its lock until the host's id is in costreamOpen, so the guest's candidate fetch
        // that follows can see the host.
        hostStudio.updateCostreamSettings(true)
        waitFor("the setting") { synchronized(server.store) { host.user.userId in server.store.costreamOpen } }

        guestStudio.fetchCostreamCandidates()
        // The candidate list must be exactly the host's stream; the guest's own live stream is not
        // among them.
        waitFor("the candidates") { guestStudio.liveStreams.map { it.id } == listOf(first.id) }
        guestStudio.requestCostream(guestStudio.liveStreams.single())
        waitFor("the request") { guestStudio.requestedIds == setOf(first.id) }

        // The host must see one request, coming from the guest's stream, and accepts it; the
        // request list emptying confirms the answer went through, after which the guest's session
        // shows the host's stream as partner.
        hostStudio.fetchCostreamRequests()
        waitFor("the host's requests") { hostStudio.costreamRequests.isNotEmpty() }
        assertEquals(second.id, hostStudio.costreamRequests.single().fromStreamId)
        hostStudio.respondCostreamRequest(hostStudio.costreamRequests.single(), true)
        waitFor("the answer") { hostStudio.costreamRequests.isEmpty() }
        waitFor("the partner") { guestStudio.liveSession?.stream?.partner?.streamId == first.id }
        // Returns the host's stream first and the guest's second.
        return first to second
    }

    /**
     * Reads a user's coin balance from the server store under its lock; single throws unless
     * exactly one user has that display name.
     */
    private fun coins(name: String) = synchronized(server.store) { server.store.users.single { it.displayName == name }.coins }

    /**
     * From 60 coins, the pickle gift leaves the watcher 10, so it costs 50; the host gains 44, so
     * 6 of the 50 are withheld. A second 50-coin gift exceeds the 10 left and must change neither
     * balance.
     */
    @Test
    fun `a gift moves the watcher's coins to the host less the commission, and one past the balance is refused`() {
        val stream = goLive(host, "Gifts")
        // The balance is set on the server before the watcher opens the stream, so the session's
        // first load reads 60.
        synchronized(server.store) { server.store.users.single { it.displayName == "Watcher" }.coins = 60 }
        val session = watch(stream)
        waitFor("the gift shop") { session.gifts.isNotEmpty() && session.coinBalance == 60 }

        session.sendGift(session.gifts.single { it.code == "pickle" })
        waitFor("the gift") { session.coinBalance == 10 }
        // Both the server's balances and the app-wide wallet must follow the session's balance.
        assertEquals(10 to 44, coins("Watcher") to coins("Host"))
        assertEquals(10, watcher.walletCoins)
        // The host's studio counts the net 44, not the 50 price.
        waitFor("the host's count") { host.studio.liveSession?.stream?.coinsEarned == 44L }
        // A stream gift counts toward Generous as a chat gift does.
        watcher.progression.loadAchievements()
        waitFor("the Generous title") { watcher.progression.myAchievements?.titles == listOf("generous_1") }

        session.sendGift(session.gifts.single { it.code == "pickle" })
        // The refusal shows as a toast on the watcher and the sending flag falling back; the
        // balances after it prove nothing moved.
        waitFor("the refusal") { watcher.toast != null && !session.isGiftSending }
        assertEquals(10 to 44, coins("Watcher") to coins("Host"))
        assertEquals(10, session.coinBalance)
    }

    /**
     * The watcher starts with 0 coins and claims today's daily reward through the progression view
     * model, not the stream session. Afterwards the server balance, the open session's gift panel
     * and the app-wide wallet must all hold the same positive amount.
     */
    @Test
    fun `a daily reward claimed while watching shows in the stream's gift panel`() {
        val stream = goLive(host, "Rewards")
        watcher.chat.onStart()
        watcher.eventHandler.startCollecting()
        val session = watch(stream)
        waitFor("the gift shop") { session.gifts.isNotEmpty() && session.coinBalance == 0 }

        val ledger = watcher.progression
        ledger.loadDailyRewards()
        waitFor("the rewards") { ledger.dailyRewardState != null }
        ledger.claimDailyReward(ledger.dailyRewardState!!.today)
        waitFor("the new balance in the gift panel") { coins("Watcher") > 0 && session.coinBalance == coins("Watcher") }
        assertEquals(session.coinBalance, watcher.walletCoins)
    }

    @Test
    fun `the host starts a poll, the watcher votes once, and the host closes it`() {
        val stream = goLive(host, "Polls")
        val session = watch(stream)
        val hostSession = host.studio.liveSession!!
        // createPoll reports success through this callback; null means no answer yet.
        var created: Boolean? = null
        hostSession.createPoll("Which map?", listOf("Desert", "Forest"), 5) { created = it }
        waitFor("the poll") { created == true && session.poll != null }
        assertEquals(true, session.poll!!.isOpen())

        // Voting for index 1, the second answer, makes the counts [0, 1] with myVote 1; closing
        // later keeps that vote recorded.
        session.voteInPoll(1)
        waitFor("the vote") { session.poll?.total == 1 }
        assertEquals(listOf(0, 1) to 1, session.poll!!.answers.map { it.votes } to session.poll!!.myVote)
        // The host's own copy of the poll must pick up the vote too, not only the voter's.
        waitFor("the host's tally") { hostSession.poll?.total == 1 }

        hostSession.closePoll()
        waitFor("the close") { session.poll?.closed == true }
        assertEquals(1, session.poll!!.myVote)
    }

    /**
     * runBlocking lets the test call the watcher's API client directly, alongside the host's
     * moderation calls on its session. Each refusal is read as the server's error code.
     */
    @Test
    fun `the host mutes, kicks and blocks a viewer`() = runBlocking {
        val stream = goLive(host, "Moderation")
        val session = watch(stream)
        val hostSession = host.studio.liveSession!!
        val api = watcher.container.apiClient.api
        // Sends one chat line and returns the server's error code, or null when the send goes
        // through.
        suspend fun chatRefusal() = runCatching { api.sendStreamChat(stream.id, StreamChatRequest("hi")) }.exceptionOrNull()?.serverErrorCode()

        // Two lines are sent, and deleting by user must then leave the stream chat empty on the
        // server.
        repeat(2) { api.sendStreamChat(stream.id, StreamChatRequest("spam $it")) }
        hostSession.deleteChatByUser(watcher.user.userId)
        waitFor("the deleted lines") { host.toast == "Messages deleted" }
        assertEquals(0, api.streamChat(stream.id).requireData().size)

        hostSession.muteViewer(watcher.user.userId, 1)
        // waitFor takes a plain lambda, so each poll runs the suspending send inside runBlocking
        // until the server answers chat_muted.
        waitFor("the mute") { runBlocking { chatRefusal() } == "chat_muted" }

        hostSession.kickViewer(watcher.user.userId)
        // A kick ends the watcher's session with this error and drops the server's viewer count to
        // zero.
        waitFor("the kick") { session.lastError == "The streamer removed you from the stream" }
        assertEquals(0L, api.stream(stream.id).requireData().viewerCount)

        hostSession.blockViewer(watcher.user.userId)
        // A block refuses both chat and viewing with stream_blocked.
        waitFor("the block") { runBlocking { chatRefusal() } == "stream_blocked" }
        assertEquals("stream_blocked", runCatching { api.viewStream(stream.id) }.exceptionOrNull()?.serverErrorCode())

        // The host finds the block among the settings' stream blocks and lifts it there.
        val blocks = mutableStateOf(emptyList<UserSuggestion>())
        // This overload fills blocks with the host's blocked users, which must be exactly the
        // watcher.
        runSuspend(host.container.apiClient.api, blocks)
        assertEquals(listOf(watcher.user.userId), blocks.value.map { it.userId })
        // Given the block, this overload lifts it and removes it from the same state; viewing then
        // succeeds with no error code.
        runSuspend(host.container.apiClient.api, blocks.value.single(), blocks, host, host.container)
        assertEquals(emptyList<UserSuggestion>(), blocks.value)
        assertEquals(null, runCatching { api.viewStream(stream.id) }.exceptionOrNull()?.serverErrorCode())
    }

    /**
     * While popped out, leaving the watch screen keeps the same session; closeStream ends it and
     * also resets the pop-out flag.
     */
    @Test
    fun `the popped-out live window keeps the stream when the watch screen is left, and closing it ends it`() {
        val session = watch(goLive(host, "Mini"))
        watcher.isPoppedOut = true
        watcher.leaveStream()
        assertEquals(session, watcher.liveSession)
        watcher.closeStream()
        assertEquals(false to null, watcher.isPoppedOut to watcher.liveSession)
    }

    /**
     * The server lists four restream platforms, none linked. Connecting an unlinked one hands its
     * sign-in address to the callback; once a link exists in the store, connecting it sets enabled
     * on the server and, after a reload, in the studio.
     */
    @Test
    fun `restream platforms are listed, an unlinked one opens its sign-in page and a linked one is switched on before going live`() {
        val studio = host.studio
        studio.loadPlatformAccounts()
        waitFor("the platforms") { studio.connections.size == 4 }
        assertEquals(listOf(false, false, false, false), studio.connections.map { it.connected })
        var opened: String? = null
        studio.connectPlatform(studio.connections.first { it.key == "twitch" }) { opened = it }
        waitFor("the sign-in page") { opened != null }
        // The sign-in address is the server's base URL followed by the platform's connect path.
        assertEquals("${server.baseUrl}api/v1/integrations/twitch/connect", opened)

        // No sign-in completes here, so the test links the account itself.
        synchronized(server.store) { server.store.platformLinks[host.user.userId to "twitch"] = PlatformLink("host_tv") }
        studio.loadPlatformAccounts()
        waitFor("the linked account") { studio.connections.any { it.key == "twitch" && it.connected } }
        studio.connectPlatform(studio.connections.first { it.key == "twitch" }) {}
        // single also proves the test's link is the only one in the store.
        waitFor("the switch") { synchronized(server.store) { server.store.platformLinks.values.single().enabled } }
        waitFor("the reload") { studio.connections.first { it.key == "twitch" }.enabled }
        // Going live with a platform on asks for the restream capacity first.
        goLive(host, "Restreamed")
        assertEquals(false, studio.capacityFull)
    }

    /**
     * The guest's stream is the game's right side, and only the guest may accept. The first left
     * vote gives 55% to 45%, an immediate second vote is refused as too_fast, and the guest
     * cancels. Ending the costream then clears the partner on the guest's side.
     */
    @Test
    fun `a costream is requested, accepted, plays a game and is ended between two live hosts`() = runBlocking {
        val (first, second) = costream()
        val hostStudio = host.studio
        val guestStudio = watcher.studio

        // A game: the host proposes a tug of war, the guest answers it, a pull moves it and the guest cancels it.
        val hostApi = host.container.apiClient.api
        val kind = mutableStateOf("tug_of_war")
        // The action reads its inputs from Compose state as the screen would, and runSuspend runs
        // it without a screen.
        val proposed = ProposeGameAction(hostApi, first.id, kind, mutableStateOf(0)).runSuspend().game!!
        assertEquals("pending" to second.id, proposed.status to proposed.rightStreamId)
        // The proposer accepting its own game is refused as forbidden.
        assertEquals("forbidden", runCatching { AcceptGameAction(hostApi, first.id, proposed).runSuspend() }.exceptionOrNull()?.serverErrorCode())
        val guestApi = watcher.container.apiClient.api
        assertEquals("active", AcceptGameAction(guestApi, second.id, proposed).runSuspend().game!!.status)
        // The vote goes straight through the API with side 0, the left.
        val pulled = hostApi.actOnCostreamGame(first.id, proposed.id, "vote", GameVoteBody(0)).requireData().game!!
        // A pull to the left side moves the rope ten points its way.
        assertEquals("55%" to "45%", CostreamGamesUtils.formatScores(pulled))
        assertEquals("too_fast", runCatching { hostApi.actOnCostreamGame(first.id, proposed.id, "vote", GameVoteBody(0)) }.exceptionOrNull()?.serverErrorCode())
        assertEquals("cancelled", CancelGameAction(guestApi, second.id, pulled).runSuspend().game!!.status)

        hostStudio.endCostream()
        waitFor("the end") { guestStudio.liveSession?.stream?.partner == null }
        // The guest's own stream is stopped here, since the after-each hook stops only the host's
        // studio.
        watcher.studio.stopAll()
    }

    /**
     * In the host's Costream section, one press of the hearing toggle turns partner audio off.
     * Clicks at 50 and 150 px into the two 200 px volume bars set 50/200 = 0.25 and 150/200 =
     * 0.75, within 0.02.
     */
    @Test
    fun `the costream section's audio controls set hearing the partner and both partner volumes`() {
        costream()
        val studio = host.studio
        waitFor("the host's partner") { studio.currentStream?.partner != null }
        host.mode = AppSection.Costream
        ImageComposeScene(1200, 2400) { StudioScreen(host) }.use { scene ->
            scene.press("Hear the partner")
            assertFalse(studio.partnerAudioEnabled)
            // Each bar is 200 px wide and starts 268 px right of its label.
            scene.press("Partner's volume", 268f + 50f)
            scene.press("Partner in the stream's sound", 268f + 150f)
            // Partner's volume sets audioVolume, and the stream-sound bar sets micVolume.
            assertEquals(0.25f, studio.audioVolume, 0.02f)
            assertEquals(0.75f, studio.micVolume, 0.02f)
        }
        watcher.studio.stopAll()
    }

    /**
     * Pressing the studio's 30 s and followers-only buttons must reach the watcher's session and
     * make the server refuse a direct API send with the matching code; the host's stream keeps
     * both settings.
     */
    @Test
    fun `the studio's slow mode and followers-only chat hold on the server and reach the watcher`() {
        val stream = goLive(host, "Rules")
        val session = watch(stream)
        // The server's log line shows the watcher's chat socket is open, so rule changes pushed
        // over it can reach the session.
        waitFor("the chat socket") { "chat socket open on stream ${stream.id}" in server.log.lines() }
        val api = watcher.container.apiClient.api
        // A direct API send that bypasses the session's own cooldown, so any refusal comes from
        // the server.
        fun refusal() = runCatching { runBlocking { api.sendStreamChat(stream.id, StreamChatRequest("again")).requireData() } }.exceptionOrNull()?.serverErrorCode()
        ImageComposeScene(1200, 2400) { StudioScreen(host) }.use { scene ->
            scene.press("30 s")
            waitFor("the watcher's slow mode") { session.stream.chatSlowSeconds == 30 }
            // The session's own send starts the 30 s window, so the API send straight after is
            // refused as chat_slow_mode.
            session.updateChatDraft("first")
            session.sendChat()
            waitFor("the cooldown") { session.chatCooldownRemaining > 0 }
            assertEquals("chat_slow_mode", refusal())

            scene.press("Followers-only chat")
            waitFor("the watcher's rule") { session.stream.chatFollowersOnly }
            // Slow mode is still on, yet the refusal names the followers rule, so the server
            // reports that rule first; the watcher never follows the host here.
            assertEquals("chat_followers_only", refusal())
            assertEquals(30 to true, host.studio.currentStream!!.let { it.chatSlowSeconds to it.chatFollowersOnly })
        }
    }

    /**
     * A heart gift sent from 60 coins must show a line with sender, gift name and its 10-coin
     * price on the watch screen. The first wait covers both the gift list and the chat socket.
     */
    @Test
    fun `a gift's line on the watch screen names the gift and its price in coins`() {
        val stream = goLive(host, "Hearts")
        synchronized(server.store) { server.store.users.single { it.displayName == "Watcher" }.coins = 60 }
        val session = watch(stream)
        waitFor("the gift shop and the chat socket") { session.gifts.isNotEmpty() && "chat socket open on stream ${stream.id}" in server.log.lines() }
        session.sendGift(session.gifts.single { it.code == "heart" })
        // giftAnimation being set shows the gift event reached the session before the screen is
        // rendered.
        waitFor("the gift's line") { session.giftAnimation != null }
        ImageComposeScene(1400, 2000) { WatchScreen(watcher) }.use { scene ->
            scene.render()
            // On failure, the message lists every text found in the scene.
            assertTrue("Watcher: Heart · 10 coins" in scene.texts(), scene.texts().toString())
        }
    }
}
