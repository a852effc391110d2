/*
 * Runs WebRtcSession pairs in one process, passing SDP and ICE candidates directly between them
 * through in-memory queues. The first test makes a full caller and callee audio call: offer, an
 * early candidate that must be refused, answer, then candidates traded until both sides report
 * connected. It ends with mute, volume and close calls. The second checks that one client session
 * keeps separate connections for publishing audio, listening to a peer and receiving video, each
 * answered by its own plain session. It also checks that peer ids follow applyRemoteAnswerFor and
 * removePeer. Every session is disposed in finally.
 */
package com.belvalor.desktop.media.rtc

import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.ConcurrentLinkedQueue

class WebRtcSessionLoopbackTest {

    /**
     * Either state counts as an established ICE connection.
     */
    private val connected = setOf(RTCIceConnectionState.CONNECTED, RTCIceConnectionState.COMPLETED)

    @Test
    fun `two sessions in one process connect a call's audio`() = runBlocking {
        val caller = WebRtcSession()
        val callee = WebRtcSession()
        // Candidates each side gathers wait here until the loop below delivers them to the other
        // side.
        val toCallee = ConcurrentLinkedQueue<RTCIceCandidate>()
        val toCaller = ConcurrentLinkedQueue<RTCIceCandidate>()
        val callerStates = ConcurrentLinkedQueue<RTCIceConnectionState>()
        val calleeStates = ConcurrentLinkedQueue<RTCIceConnectionState>()
        try {
            // Each session is connected with its candidate and state callbacks before any offer is
            // made.
            assertTrue(caller.connect(emptyList(), { toCallee.add(it) }, { callerStates.add(it) }))
            assertTrue(callee.connect(emptyList(), { toCaller.add(it) }, { calleeStates.add(it) }))

            val offer = checkNotNull(caller.startAudioOfferSdp(iceRestart = false))
            assertTrue(offer.contains("m=audio"))
            // A candidate that comes before the offer is refused, so the caller can keep it.
            withTimeoutOrNull(5_000) { while (toCallee.isEmpty()) delay(10) }
            // peek leaves the candidate queued, so the loop below delivers it again once the
            // answer is set.
            val early = checkNotNull(toCallee.peek())
            assertFalse(callee.addRemoteIceCandidate(early.sdpMid, early.sdpMLineIndex, early.sdp))
            val answer = checkNotNull(callee.createAnswerSdp(offer))
            assertTrue(callee.hasRemoteDescription())
            // applyAnswer sets the callee's answer on the caller's call connection.
            assertTrue(caller.applyAnswer(answer))
            // A publisher answer goes nowhere while no publisher exists.
            assertFalse(caller.applyRemoteAnswer(answer))

            val reached = withTimeoutOrNull(15_000) {
                while (!(callerStates.any { it in connected } && calleeStates.any { it in connected })) {
                    // Each pass delivers at most one candidate in each direction, and each must
                    // now be accepted because both descriptions are set.
                    toCallee.poll()?.let { assertTrue(callee.addRemoteIceCandidate(it.sdpMid, it.sdpMLineIndex, it.sdp)) }
                    toCaller.poll()?.let { assertTrue(caller.addRemoteIceCandidate(it.sdpMid, it.sdpMLineIndex, it.sdp)) }
                    delay(20)
                }
                true
            }
            // reached is null after the 15-second timeout; the message lists the states seen.
            assertEquals(true, reached, "states: $callerStates / $calleeStates")

            // Muting and volume changes act on the live call without breaking it.
            caller.setMuted(true)
            caller.setMasterVolume(0.5)
            caller.setMuted(false)
            caller.setLocalAudioMuted(true)
            caller.closeCall()
            // closeCall clears the remote description.
            assertFalse(caller.hasRemoteDescription())
        } finally {
            caller.dispose()
            callee.dispose()
        }
    }

    @Test
    fun `room publish, listen and watch offers go to their own connections`() = runBlocking {
        val client = WebRtcSession()
        // Plain peers stand in for the voice server, answering on their call connection.
        val servers = List(3) { WebRtcSession() }
        try {
            // A server session only needs connect before it can answer offers.
            servers.forEach { assertTrue(it.connect(emptyList(), {}, {})) }
            val publish = checkNotNull(client.startAudioSession())
            // peer-1 names the listen connection, whose offer is receive-only.
            val listen = checkNotNull(client.createRemoteAudioOffer("peer-1"))
            assertTrue(listen.contains("a=recvonly"))
            val watch = checkNotNull(client.createVideoReceiveOffer())
            assertTrue(watch.contains("m=video"))

            assertTrue(client.applyRemoteAnswer(checkNotNull(servers[0].createAnswerSdp(publish))))
            assertTrue(client.applyRemoteAnswerFor("peer-1", checkNotNull(servers[1].createAnswerSdp(listen))))
            assertTrue(client.applyVideoAnswer(checkNotNull(servers[2].createAnswerSdp(watch))))
            // An unknown peer id gives false, even with a bare SDP.
            assertFalse(client.applyRemoteAnswerFor("peer-2", "v=0"))
            assertEquals(setOf("peer-1"), client.getPeerIds())

            val published = withTimeoutOrNull(15_000) {
                // Waits up to 15 s, polling every 50 ms.
                while (!client.isConnected()) delay(50)
                true
            }
            assertEquals(true, published)
            // removePeer drops peer-1's listen connection along with its id.
            client.removePeer("peer-1")
            assertEquals(emptySet<String>(), client.getPeerIds())
        } finally {
            client.dispose()
            servers.forEach { it.dispose() }
        }
    }
}
