/*
 * Adapts the callback-style peer connection API of the dev.onvoid.webrtc library to coroutines and
 * holds the playback settings for remote media. The nested observer classes turn each asynchronous
 * result (a created description, a set description, a stats report, or finished ICE gathering)
 * into a resumed continuation or a completed deferred, so a caller suspends until the native side
 * answers. Failures become null or false instead of exceptions, so callers must check every
 * result. PeerObserver forwards ICE events to caller lambdas and reads the session's muted,
 * masterVolume and videoSink state whenever a remote track arrives.
 */
package com.belvalor.desktop.media.rtc

import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCStatsCollectorCallback
import dev.onvoid.webrtc.RTCStatsReport
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The four fields are shared state that PeerObserver reads through its session reference, so they
 * must be set on the instance passed to that observer.
 */
internal class WebRtcSession {
    /**
     * Read only when a remote audio track arrives, so later changes do not reach a track that was
     * already configured.
     */
    private var muted = false
    private var masterVolume = 1.0
    /**
     * Looked up again for every frame, so swapping or clearing it takes effect on the next frame
     * without re-adding the sink.
     */
    var videoSink: ((VideoFrame) -> Unit)? = null
    /**
     * Holds the last remote audio track seen; a later audio track replaces the earlier one.
     */
    private var monitorAudioTrack: dev.onvoid.webrtc.media.audio.AudioTrack? = null

    private class PeerObserver(
        private val iceCandidateCallback: (RTCIceCandidate) -> Unit,
        private val iceConnectionCallback: (RTCIceConnectionState) -> Unit,
        private val session: WebRtcSession,
    ) : PeerConnectionObserver {
        override fun onIceCandidate(candidate: RTCIceCandidate) {
            iceCandidateCallback(candidate)
        }

        override fun onIceConnectionChange(state: RTCIceConnectionState) {
            iceConnectionCallback(state)
        }

        override fun onTrack(transceiver: RTCRtpTransceiver) {
            // Remote audio follows the session's mute state and volume.
            (transceiver.receiver?.track as? AudioTrack)?.let { audioTrack ->
                session.monitorAudioTrack = audioTrack
                // Each native call is wrapped on its own, so a failing setVolume still lets
                // setEnabled run. Any exception is dropped.
                runCatching {
                    audioTrack.setVolume(
                        if (session.muted) {
                            0.0
                        } else {
                            session.masterVolume
                        }
                    )
                }
                runCatching {
                    audioTrack.setEnabled(!session.muted)
                }
            }
            // Remote video frames go to whichever sink is set when they arrive.
            (transceiver.receiver?.track as? VideoTrack)?.let { videoTrack ->
                runCatching {
                    // The sink is added once per video track and captures the session, not the
                    // current videoSink value.
                    videoTrack.addSink { frame ->
                        deliverVideoFrame(session.videoSink, frame)
                    }
                }
            }
        }

        private fun deliverVideoFrame(
            sink: ((dev.onvoid.webrtc.media.video.VideoFrame) -> Unit)?,
            frame: dev.onvoid.webrtc.media.video.VideoFrame,
        ) {
            // With no sink set, the frame is dropped.
            sink?.invoke(frame)
        }
    }

    /**
     * The four description-creation adapters behave the same way: success resumes with the
     * description, and failure resumes with null while discarding the error text.
     */
    private class OfferCallback(
        private val continuation: CancellableContinuation<RTCSessionDescription?>,
    ) : dev.onvoid.webrtc.CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) {
            // The isActive guard stops a late or repeated callback from resuming a continuation
            // that has already finished or been cancelled, which would otherwise throw.
            if (continuation.isActive) continuation.resume(description)
        }

        override fun onFailure(error: String) {
            if (continuation.isActive) continuation.resume(null)
        }
    }

    private class AnswerCallback(
        private val continuation: CancellableContinuation<RTCSessionDescription?>,
    ) : dev.onvoid.webrtc.CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) {
            if (continuation.isActive) continuation.resume(description)
        }

        override fun onFailure(error: String) {
            if (continuation.isActive) continuation.resume(null)
        }
    }

    private class LocalDescriptionCallback(
        private val continuation: CancellableContinuation<RTCSessionDescription?>,
    ) : dev.onvoid.webrtc.CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) {
            if (continuation.isActive) continuation.resume(description)
        }

        override fun onFailure(error: String) {
            if (continuation.isActive) continuation.resume(null)
        }
    }

    private class RemoteDescriptionCallback(
        private val continuation: CancellableContinuation<RTCSessionDescription?>,
    ) : dev.onvoid.webrtc.CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) {
            if (continuation.isActive) continuation.resume(description)
        }

        override fun onFailure(error: String) {
            if (continuation.isActive) continuation.resume(null)
        }
    }

    /**
     * The three set-description adapters report the outcome as true or false, and the error
     * message is not kept.
     */
    private class SetDescriptionCallback(
        private val continuation: CancellableContinuation<Boolean>,
    ) : SetSessionDescriptionObserver {
        override fun onSuccess() {
            if (continuation.isActive) continuation.resume(true)
        }

        override fun onFailure(error: String) {
            if (continuation.isActive) continuation.resume(false)
        }
    }

    private class SetOfferCallback(
        private val continuation: CancellableContinuation<Boolean>,
    ) : SetSessionDescriptionObserver {
        override fun onSuccess() {
            if (continuation.isActive) continuation.resume(true)
        }

        override fun onFailure(error: String) {
            if (continuation.isActive) continuation.resume(false)
        }
    }

    private class SetAnswerCallback(
        private val continuation: CancellableContinuation<Boolean>,
    ) : SetSessionDescriptionObserver {
        override fun onSuccess() {
            if (continuation.isActive) continuation.resume(true)
        }

        override fun onFailure(error: String) {
            if (continuation.isActive) continuation.resume(false)
        }
    }

    /**
     * Suspends until the native stats callback fires. There is no timeout and no failure path, so
     * only cancelling the caller ends a wait for stats that never come.
     */
    private class StatsFetcher(
        private val connection: RTCPeerConnection,
    ) {
        suspend fun runSuspend(connectionScope: CoroutineScope): RTCStatsReport {
            return suspendCancellableCoroutine { continuation ->
                connection.getStats(StatsCollectorCallback(continuation))
            }
        }
    }

    /**
     * Both stats adapters resume exactly once, with the first report delivered.
     */
    private class StatsCollectorCallback(
        private val continuation: CancellableContinuation<RTCStatsReport>,
    ) : RTCStatsCollectorCallback {
        override fun onStatsDelivered(report: RTCStatsReport) {
            if (continuation.isActive) continuation.resume(report)
        }
    }

    private class PeerStatsCallback(
        private val continuation: CancellableContinuation<RTCStatsReport>,
    ) : RTCStatsCollectorCallback {
        override fun onStatsDelivered(report: RTCStatsReport) {
            if (continuation.isActive) continuation.resume(report)
        }
    }

    /**
     * Both awaiters return immediately if the deferred is already complete; otherwise they suspend
     * until it completes or the caller is cancelled.
     */
    private class GatheringAwaiter(
        private val deferred: CompletableDeferred<Unit>,
    ) {
        suspend fun runSuspend(connectionScope: CoroutineScope) {
            deferred.await()
        }
    }

    private class DeferredAwaiter(
        private val deferred: CompletableDeferred<Unit>,
    ) {
        suspend fun runSuspend(connectionScope: CoroutineScope) {
            deferred.await()
        }
    }

    /**
     * Pairs with the awaiters: the same deferred passed to both lets a caller suspend until ICE
     * gathering reports COMPLETE.
     */
    private class GatheringObserver(
        private val deferred: CompletableDeferred<Unit>,
        private val trackCallback: (RTCRtpTransceiver) -> Unit,
    ) : PeerConnectionObserver {
        /**
         * Individual candidates are ignored here because the caller waits for gathering to finish
         * rather than handling candidates one by one.
         */
        override fun onIceCandidate(candidate: RTCIceCandidate) = Unit

        override fun onIceGatheringChange(state: RTCIceGatheringState) {
            if (state == RTCIceGatheringState.COMPLETE) {
                // complete returns false on later calls, so a repeated COMPLETE state does no
                // harm.
                deferred.complete(Unit)
            }
        }

        override fun onTrack(transceiver: RTCRtpTransceiver) {
            // Track handling is left to the caller's lambda, for example one that applies the same
            // mute and sink rules as PeerObserver.
            trackCallback(transceiver)
        }
    }
}
