package com.belvalor.desktop.app.call

import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.waitFor
import com.belvalor.desktop.media.rtc.AudioChoice
import com.belvalor.desktop.net.AuthApiClient
import com.belvalor.desktop.net.AuthRepository
import com.belvalor.desktop.net.DeviceIdentity
import com.belvalor.desktop.net.FileUploader
import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.TokenStore
import com.belvalor.desktop.net.sessionCodec
import com.belvalor.desktop.profile.SetAvatarCall
import com.belvalor.shared.data.network.RegisterRequest
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CallManagerTest : StandInTest() {
    /**
     * Records every sound change as text instead of playing it; the list is thread-safe because
     * callbacks and test assertions run on different threads.
     */
    private class Sounds : CallSoundPlayer() {
        val played = CopyOnWriteArrayList<String>()
        override fun setRingtone(play: Boolean) { played += "ringtone $play" }
        override fun setRingback(play: Boolean) { played += "ringback $play" }
        override fun playHangup() { played += "hangup" }
    }

    /** One signed-in instance of the program: its own data folder, account and call manager. */
    private inner class Instance(val name: String) {
        /**
         * A separate folder keeps each instance's session, device identity and trust files apart.
         */
        val dir = Files.createTempDirectory("calls")!!
        val session = SessionStore(dir.resolve("session.bin"), sessionCodec())
        val client = AuthApiClient(session, DeviceIdentity.loadOrCreate(dir), server.baseUrl)
        val userId: String
        val ends = CopyOnWriteArrayList<String>()
        val sounds = Sounds()
        val call = VoiceCallController(client, scope, { AudioChoice() }, {})
        val calling: CallManager
        /**
         * Property initializers and init run in textual order, so auth must stay above the init
         * block that uses it.
         */
        val auth = AuthRepository(client, session, TokenStore(dir.resolve("trust.bin"), sessionCodec()))

        init {
            val email = "$name@example.com"
            userId = runBlocking {
                auth.sendEmailCode(email, "en")
                auth.verifyEmailCode(email, server.log.lastEmailCode(email)!!)
                auth.register(RegisterRequest(name, email, "secret12", "@$name", "a", "c", "2000-01-31", "DE", "en", true))
                auth.fetchCurrentUser().userId
            }
            // End reasons reported by the manager are collected in ends for the assertions.
            calling = CallManager(client, scope, call, { userId }, { ends += it }, {}, sounds)
        }

        /** Connects and waits until the server sees the event socket open. */
        fun connect() {
            // The event socket opens in the background, so readiness is judged by the server's
            // online flag.
            calling.connect()
            waitFor("$name's socket") { runBlocking { auth.fetchCurrentUser().isOnline } }
        }
    }

    @Test
    fun `a declined call ends on both sides, the caller hears the hangup and learns why`() {
        // Only Anna connects here; Ben's program starts later, while the call rings.
        val anna = Instance("anna").apply { connect() }
        val ben = Instance("ben")
        // A 4×4 PNG is written, uploaded and set as Anna's avatar, so the URI Ben sees can be
        // compared with it.
        val picture = anna.dir.resolve("me.png").toFile().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        val avatar = runBlocking { SetAvatarCall(anna.client.api, FileUploader(anna.client.api).uploadImage(picture, "avatar")).execute {} }.avatarUri
        anna.calling.placeCall(ben.userId, "Ben", null, "", "")
        // A positive id means the server accepted the call; the wait also covers the ringback
        // starting.
        waitFor("the call to be placed") { (anna.calling.callState.outgoing?.id ?: 0) > 0 && anna.sounds.played.isNotEmpty() }
        assertEquals(listOf("ringback true"), anna.sounds.played)

        // Ben's program starts while the call rings and finds it through the current call.
        ben.connect()
        waitFor("the ring") { ben.calling.callState.incoming != null }
        assertEquals("anna", ben.calling.callState.peerName)
        assertEquals(avatar, ben.calling.callState.peerAvatar)
        waitFor("the ringtone") { ben.sounds.played.isNotEmpty() }
        assertEquals(listOf("ringtone true"), ben.sounds.played)

        ben.calling.declineCall()
        // Declining clears the incoming call at once, without waiting for the server.
        assertNull(ben.calling.callState.incoming)
        waitFor("the caller to see the end") { anna.calling.callState.outgoing == null }
        // Only the caller learns the reason; it ends with the hangup sound after the ringback
        // stops.
        assertEquals(listOf("declined"), anna.ends)
        assertTrue("ringback false" in anna.sounds.played)
        assertEquals("hangup", anna.sounds.played.last())
        // The callee's only sounds are the ringtone starting and stopping.
        assertEquals(listOf("ringtone true", "ringtone false"), ben.sounds.played)
    }

    @Test
    fun `a call cancelled while ringing is missed on the callee's side, without the hangup sound`() {
        val anna = Instance("anna").apply { connect() }
        val ben = Instance("ben")
        anna.calling.placeCall(ben.userId, "Ben", null, "", "")
        waitFor("the call to be placed") { (anna.calling.callState.outgoing?.id ?: 0) > 0 }
        ben.connect()
        waitFor("the ring") { ben.calling.callState.incoming != null }

        anna.calling.cancelCall()
        waitFor("the ring to stop") { ben.calling.callState.incoming == null }
        // The callee records the missed call; the caller, who cancelled, records no end reason.
        assertEquals(listOf("missed"), ben.ends)
        assertTrue("ringtone false" in ben.sounds.played)
        assertFalse("hangup" in ben.sounds.played)
        // The empty list shows that cancelling reports no reason to the caller's own side.
        assertEquals(emptyList<String>(), anna.ends)
    }

    @Test
    fun `an accepted call connects peer to peer, a mute and sound off reach the other side, hanging up ends it there`() {
        val anna = Instance("anna").apply { connect() }
        val ben = Instance("ben").apply { connect() }
        anna.calling.placeCall(ben.userId, "Ben", null, "", "")
        waitFor("the ring") { ben.calling.callState.incoming != null }
        ben.calling.acceptCall()

        // The peer-to-peer link may take longer to form, so this wait allows 30 s.
        waitFor("both links connected", 30_000) { anna.call.state.isConnected && ben.call.state.isConnected }
        assertEquals("p2p" to "p2p", anna.call.state.media to ben.call.state.media)
        assertTrue(anna.call.state.talkingSince > 0 && ben.call.state.talkingSince > 0)
        // Both sides hold the same active call id.
        assertEquals(ben.calling.callState.active?.id, anna.calling.callState.active?.id)

        // toggleMute returns the new state, true meaning muted.
        assertTrue(anna.call.toggleMute())
        waitFor("Ben to see Anna muted") { ben.call.state.peerMuted }
        anna.call.toggleDeafen()
        waitFor("Ben to see Anna's sound off") { ben.call.state.peerDeafened }

        // During a talking call, cancelCall hangs up, and Ben records "ended".
        anna.calling.cancelCall()
        waitFor("the call to end on Ben's side") { ben.calling.callState.active == null && !ben.call.state.hasSession }
        assertEquals("ended", ben.ends.first())

        // A second call in the same run connects as well.
        ben.calling.placeCall(anna.userId, "Anna", null, "", "")
        // The direction is reversed and the same instances and controllers are reused.
        waitFor("the second ring") { anna.calling.callState.incoming != null }
        anna.calling.acceptCall()
        waitFor("both links connected again", 30_000) { anna.call.state.isConnected && ben.call.state.isConnected }
    }
}
