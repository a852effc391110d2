package com.belvalor.desktop.app.call

import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.waitFor
import com.belvalor.shared.data.network.VoiceChannelDto
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.VoiceChannelRecord

class VoiceRoomTest : StandInTest() {
    /** A voice channel of community 7, put straight into the stand-in as the community's admin would create it. */
    private fun channel(name: String): VoiceChannelDto {
        // The store is shared with the server's threads, so it is changed under its lock;
        // community 7's channel list is created if absent.
        val record = synchronized(server.store) {
            VoiceChannelRecord(server.store.nextId(), 7, name, 0, false, 100, 0)
                .also { server.store.voiceChannels.getOrPut(7) { mutableListOf() } += it }
        }
        // The client receives only the channel's id, community and name.
        return VoiceChannelDto(record.id, 7, name)
    }

    @Test
    fun `two members join a channel, see each other, mute, deafen and set volumes, and a leave reaches the other`() {
        val anna = signedUpController(server, scope, "Anna")
        val ben = signedUpController(server, scope, "Ben")
        val lounge = channel("Lounge")

        anna.call.join(0, lounge, initiator = false)
        // A session that exists and is no longer connecting counts as joined.
        waitFor("Anna in the channel") { anna.call.state.hasSession && !anna.call.state.connecting }
        ben.call.join(0, lounge, initiator = false)
        waitFor("Ben in the channel") { ben.call.state.hasSession && !ben.call.state.connecting }
        waitFor("Anna to see Ben") { anna.call.state.participants.size == 2 }
        // Ben's list holds both members with Anna first.
        assertEquals(listOf("Anna", "Ben"), ben.call.state.participants.map { it.displayName })
        assertEquals(7L to "Lounge", ben.call.state.communityId to ben.call.state.channelName)
        // Ben listens to Anna through the voice server.
        val annaKey = anna.call.state.sessionKey
        // The peer is read on the call's dispatcher; Ben listens exactly to Anna's session key and
        // to no one else.
        waitFor("Ben to listen to Anna") { runBlocking(ben.call.dispatcher) { ben.call.peer?.getPeerIds() } == setOf(annaKey) }

        assertTrue(anna.call.toggleMute())
        waitFor("Ben to see Anna muted") { ben.call.state.participants.any { it.userId == anna.user.userId && it.muted } }
        anna.call.toggleDeafen()
        waitFor("Ben to see Anna's sound off") { ben.call.state.participants.any { it.userId == anna.user.userId && it.deafened } }

        ben.call.setParticipantVolume(anna.user.userId, 3.5f)
        ben.call.setMasterVolume(0.5f)
        // A per-user volume of 3.5 is stored as 2, while the master volume is kept as given in
        // peerVolume.
        assertEquals(2f, ben.call.state.userVolumes[anna.user.userId])
        assertEquals(0.5f, ben.call.state.peerVolume)

        anna.call.leaveCall()
        waitFor("Anna out") { !anna.call.state.hasSession }
        waitFor("Ben to see Anna gone") { ben.call.state.participants.map { it.displayName } == listOf("Ben") }
        // Leaving resets the mute flag.
        assertFalse(anna.call.state.muted)
        ben.call.leaveCall()
        waitFor("Ben out") { !ben.call.state.hasSession }
    }

    @Test
    fun `a session the voice server dropped is left at the next heartbeat and its peer released`() {
        val anna = signedUpController(server, scope, "Anna")
        anna.call.join(0, channel("Hall"), initiator = false)
        waitFor("Anna in the channel") { anna.call.state.hasSession && !anna.call.state.connecting }
        // Removing the session from the server's store drops it on the server side only.
        synchronized(server.store) { server.store.voiceSessions.remove(anna.call.state.sessionKey) }
        // The heartbeat may take a while, hence 30 s; the peer is read on the call's dispatcher
        // and must be null.
        waitFor("Anna out", 30_000) { !anna.call.state.hasSession && runBlocking(anna.call.dispatcher) { anna.call.peer } == null }
    }
}
