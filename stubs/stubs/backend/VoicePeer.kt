package stubs.backend

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.MediaStreamTrack
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.VideoTrack
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The voice server's media side, a plain peer of its own: it answers a session's publish offer and
 * relays the voice it receives to the sessions that listen to it; a shared screen is relayed to its
 * watchers. Built on first use, on headless audio modules (no sound card needed).
 */
internal class VoicePeer {
    private class Relay(val listenerKey: String, val video: CustomVideoSource)

    private val factory get() = shared
    private val connections = ConcurrentHashMap<String, CopyOnWriteArrayList<RTCPeerConnection>>()
    private val screens = ConcurrentHashMap<String, RTCPeerConnection>()

    /** By the key of the session whose screen is relayed. */
    private val relays = ConcurrentHashMap<String, CopyOnWriteArrayList<Relay>>()

    /** By the key of the session whose voice is relayed: each listener's key and source. */
    private val voices = ConcurrentHashMap<String, CopyOnWriteArrayList<Pair<String, CustomAudioSource>>>()

    fun publish(key: String, offer: String): String? = answer(key, offer, null) { transceiver ->
        (transceiver.receiver?.track as? AudioTrack)?.addSink { data, bits, rate, channels, frames ->
            voices[key]?.forEach { it.second.pushAudio(data, bits, rate, channels, frames) }
        }
    }

    fun listen(key: String, targetKey: String, offer: String): String? {
        val source = CustomAudioSource()
        return answer(key, offer, relaying.createAudioTrack("voice-$targetKey", source), relaying) {}
            ?.also { voices.getOrPut(targetKey) { CopyOnWriteArrayList() } += key to source }
    }

    fun shareScreen(key: String, offer: String): String? {
        stopScreen(key)
        return answer(key, offer, null) { transceiver ->
            (transceiver.receiver?.track as? VideoTrack)?.addSink { frame ->
                relays[key]?.forEach { it.video.pushFrame(frame) }
            }
        }?.also { screens[key] = connections[key]!!.last() }
    }

    fun watch(key: String, targetKey: String, offer: String): String? {
        val source = CustomVideoSource()
        return answer(key, offer, factory.createVideoTrack("screen-$targetKey", source)) {}
            ?.also { relays.getOrPut(targetKey) { CopyOnWriteArrayList() } += Relay(key, source) }
    }

    fun stopScreen(key: String) {
        screens.remove(key)?.let { pc -> connections[key]?.remove(pc); runCatching { pc.close() } }
        relays.remove(key)
    }

    /** Closes every connection; the factory is one per process and stays. */
    fun closeAll() = connections.keys.toList().forEach(::close)

    /** Closes everything of session [key] and stops relaying to it. */
    fun close(key: String) {
        connections.remove(key)?.forEach { runCatching { it.close() } }
        screens.remove(key)
        relays.remove(key)
        relays.values.forEach { list -> list.removeIf { it.listenerKey == key } }
        voices.remove(key)
        voices.values.forEach { list -> list.removeIf { it.first == key } }
    }

    private fun answer(
        key: String,
        offer: String,
        track: MediaStreamTrack?,
        from: PeerConnectionFactory = factory,
        onTrack: (RTCRtpTransceiver) -> Unit,
    ): String? {
        val gathered = CompletableFuture<Unit>()
        val pc = from.createPeerConnection(
            RTCConfiguration(),
            object : PeerConnectionObserver {
                override fun onIceCandidate(candidate: RTCIceCandidate) {}

                override fun onIceGatheringChange(state: RTCIceGatheringState) {
                    if (state == RTCIceGatheringState.COMPLETE) gathered.complete(Unit)
                }

                override fun onTrack(transceiver: RTCRtpTransceiver) = onTrack(transceiver)
            },
        ) ?: return null
        val answered = runCatching {
            describe { pc.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, offer), it) }
            // Added after the offer, the track takes the transceiver the offer asked to receive on.
            track?.let { pc.addTrack(it, listOf("voice")) }
            val answer = CompletableFuture<RTCSessionDescription>()
            pc.createAnswer(
                RTCAnswerOptions(),
                object : CreateSessionDescriptionObserver {
                    override fun onSuccess(description: RTCSessionDescription) { answer.complete(description) }

                    override fun onFailure(error: String) { answer.completeExceptionally(IllegalStateException(error)) }
                },
            )
            describe { pc.setLocalDescription(answer.get(5, TimeUnit.SECONDS), it) }
            runCatching { gathered.get(2500, TimeUnit.MILLISECONDS) }
            pc.localDescription.sdp
        }.getOrNull()
        if (answered == null) {
            runCatching { pc.close() }
            return null
        }
        connections.getOrPut(key) { CopyOnWriteArrayList() } += pc
        return answered
    }

    private fun describe(apply: (SetSessionDescriptionObserver) -> Unit) {
        val done = CompletableFuture<Unit>()
        apply(object : SetSessionDescriptionObserver {
            override fun onSuccess() { done.complete(Unit) }

            override fun onFailure(error: String) { done.completeExceptionally(IllegalStateException(error)) }
        })
        done.get(5, TimeUnit.SECONDS)
    }

    private companion object {
        val shared by lazy { PeerConnectionFactory(HeadlessAudioDeviceModule()) }

        /**
         * Sends the relayed voices. A headless module feeds its own capture (silence) to every audio
         * sender of its factory, which would race the relay: this one's capture goes to a sink instead.
         */
        val relaying by lazy {
            HeadlessAudioDeviceModule().let { module -> PeerConnectionFactory(module).also { module.setAudioSink { _, _, _, _, _, _, _ -> } } }
        }
    }
}
