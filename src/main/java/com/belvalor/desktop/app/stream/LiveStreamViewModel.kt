/*
 * Holds the observable state for one live stream screen and sends the user's actions on it to the
 * API. The Compose state properties liveStream and chatModeration are reassigned from coroutines
 * launched on the given scope, so the UI recomposes when each request finishes. Like, reminder and
 * pin call an endpoint, unwrap the response and then update state, writing any failure as a
 * localized message to the container's error. Playback is separate: startPlayback only hands the
 * playback URL to the media player.
 */
package com.belvalor.desktop.app.stream

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.media.MediaPlayer
import com.belvalor.shared.data.network.HideChatLineRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.PinStreamChatRequest
import com.belvalor.shared.data.network.StreamReactionRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.LiveStream
import com.belvalor.shared.domain.model.LiveStreamChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LiveStreamViewModel(
    private val stream: LiveStream,
    private val media: MediaPlayer,
    private val container: AuthenticatedContainer,
    private val scope: CoroutineScope,
    private val settings: DesktopSettings,
    private val api: PickleApi,
) {
    /**
     * Starts as the constructor's stream and is replaced by the stream the server returns after a
     * like or reminder request succeeds.
     */
    internal var liveStream by mutableStateOf(stream)
        private set

    internal var chatModeration by mutableStateOf(LiveChatModeration())
        private set

    /**
     * Read once from the constructor's stream, so it does not follow later changes to liveStream.
     */
    val playUrl: String? = stream.playbackUrl

    internal val streamId get() = stream.id

    fun startPlayback() {
        // Does nothing when the stream has no playback URL.
        val url = playUrl ?: return
        val player = media
        scope.launch { player.load(url) }
    }

    fun toggleLike() {
        val previous = liveStream
        val liked = previous.isLiked
        // Optimistic update; restored from the previous snapshot if the request fails.
        liveStream = previous.copy(isLiked = !liked)
        scope.launch {
            runCatching {
                // Branches on the value read before the flip: a liked stream has its reaction
                // removed, otherwise a "like" reaction is sent.
                if (liked) {
                    api.removeStreamReaction(streamId).requireData()
                } else {
                    api.reactStream(streamId, StreamReactionRequest("like")).requireData()
                }
            }.onSuccess {
                liveStream = it
            }.onFailure { error ->
                liveStream = previous
                container.error = error.userFacingMessage(settings.language)
            }
        }
    }

    fun toggleReminder() {
        // Unlike toggleLike, state changes only after the server answers, so the reminder toggle
        // shows no change while the request is pending.
        val remind = !liveStream.isReminded
        scope.launch {
            runCatching {
                if (remind) {
                    api.remindStream(streamId).requireData()
                } else {
                    api.unremindStream(streamId).requireData()
                }
            }.onSuccess {
                liveStream = it
            }.onFailure { error ->
                container.error = error.userFacingMessage(settings.language)
            }
        }
    }

    fun togglePin(message: LiveStreamChatMessage) {
        scope.launch {
            runCatching {
                // The direction comes from the message's own isPinned flag at call time, and
                // unpinning needs only the stream id.
                if (message.isPinned) {
                    api.unpinStreamChat(streamId).requireSuccess()
                } else {
                    api.pinStreamChat(
                        streamId,
                        PinStreamChatRequest(message.source, message.externalMessageId),
                    ).requireSuccess()
                }
            }.onSuccess {
                // Unpinning clears the pinned line by pinning an empty reference.
                chatModeration = if (message.isPinned) {
                    LiveChatModeration.withPinned(chatModeration, "", "")
                } else {
                    LiveChatModeration.withPinned(chatModeration, message.source, message.externalMessageId)
                }
            }.onFailure { error ->
                container.error = error.userFacingMessage(settings.language)
            }
        }
    }

    /**
     * Returns a suspend action instead of launching it, so the caller chooses where it runs and
     * receives any exception from requireSuccess. Hidden state is updated only after the request
     * succeeds. For example, a message with a blank source and id 42 is sent as source "pickle"
     * with external id "42".
     */
    fun hideChatLineAction(message: LiveStreamChatMessage): suspend () -> Unit = {
        // Messages without a source or external id are addressed as local chat lines by their own id.
        val source = message.source.ifBlank { "pickle" }
        val externalMessageId = message.externalMessageId.ifBlank { message.id.toString() }
        api.hideStreamChatLine(streamId, HideChatLineRequest(source, externalMessageId)).requireSuccess()
        chatModeration = LiveChatModeration.withHidden(chatModeration, source, externalMessageId)
    }
}
