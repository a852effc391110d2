/*
 * Backs one direct-message thread between the signed-in user and one partner by supplying the
 * direct-chat API calls that ChatViewModel's shared paging, sending, editing, reaction, pin and
 * delete flows rely on. Each loaded page refreshes the partner, the send permission and the
 * message policy, and these drive the read-only state and the blocked notice. Network events
 * passed to handleEvent update the message list and the partner's typing indicator. startPolling
 * and stopPolling bracket a background loop that refreshes the partner profile, and stopPolling
 * also cancels the pending typing-indicator timeout.
 */
package com.belvalor.desktop.app.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.net.NetEvent
import com.belvalor.shared.data.network.DeleteDirectMessagesRequest
import com.belvalor.shared.data.network.DirectChatUser
import com.belvalor.shared.data.network.DirectMessageReactionRequest
import com.belvalor.shared.data.network.EditDirectMessageRequest
import com.belvalor.shared.data.network.MarkDirectReadRequest
import com.belvalor.shared.data.network.SendDirectMessageRequest
import com.belvalor.shared.data.network.TypingSignalRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.withSafeCollections
import com.belvalor.shared.data.network.withSafeMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DirectChatViewModel(
    appController: AppController,
    scope: CoroutineScope,
    val threadId: String
) : ChatViewModel(appController, scope) {
    var partner by mutableStateOf<DirectChatUser?>(null); private set
    /**
     * Stays null until the first page loads, so the thread is not read-only until the server
     * explicitly reports false.
     */
    var canSend by mutableStateOf<Boolean?>(null); private set
    var messagePolicy by mutableStateOf("friends"); private set
    var isTyping by mutableStateOf(false); private set
    override val isReadOnly: Boolean get() = canSend == false
    override val canPin: Boolean get() = !isSelf

    override val blockedReason: String? get() = if (canSend == false) MessageFormatter.privacyNotice(messagePolicy, appState.language) else null
    /**
     * A thread whose id equals the user's own id is the user's own thread: it never polls and
     * never sends typing signals, and its messages cannot be pinned or deleted for everyone.
     */
    val isSelf: Boolean get() = threadId == userId
    private var lastReadId = 0L
    private var lastTypingSentAt = 0L
    private var typingHideJob: Job? = null
    private var pollJob: Job? = null

    fun startPolling() {
        // Cancelling first means repeated calls replace the loop instead of starting a second one.
        pollJob?.cancel()
        if (isSelf) return
        // Refreshes the partner's profile once a minute
        pollJob = scope.launch {
            while (isActive) {
                delay(60_000)
                runCatching { api.directChatPartner(threadId).requireData() }
                    .onSuccess { partner = it }
            }
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        typingHideJob?.cancel()
    }

    override suspend fun loadMessage(beforeId: Long?): LinePage {
        val data = api.directChatMessages(threadId, beforeId).requireData().withSafeMessages()
        partner = data.partner
        canSend = data.canSend
        messagePolicy = data.messagePolicy
        return LinePage(
            lines = data.messages.map { MessageFormatter.toDirectChatMessage(it, userId) },
            hasMore = data.hasMore,
            pinned = if (beforeId == null) data.pinned.map { MessageFormatter.toDirectChatMessage(it, userId) } else null
        )
    }

    override suspend fun uploadAttachment(attachment: Attachment): String = when (attachment) {
        is Attachment.Media -> client.uploadImage(attachment.file, "chat")
        is Attachment.AsFile -> client.uploadChatFile(attachment.file)
        is Attachment.Voice -> client.uploadVoice(attachment.recording.file, attachment.recording.waveform)
        is Attachment.Gif -> attachment.mediaId
    }

    override suspend fun sendMessage(
        message: ChatMessage,
        mediaId: String?
    ): ChatLine {
        val direct = api.sendDirectMessage(
            threadId,
            SendDirectMessageRequest(
                text = message.text,
                clientId = message.clientId,
                mediaId = mediaId,
                replyToMessageId = message.replyId
            )
        ).requireData().withSafeCollections()
        return MessageFormatter.toDirectChatMessage(direct, userId)
    }

    override fun onMessageSent(message: ChatLine) {
        session.chat.refresh()
    }

    override suspend fun editMessage(message: ChatLine, text: String): ChatLine {
        val directEdit = api.editDirectMessage(threadId, message.id, EditDirectMessageRequest(text)).requireData().withSafeCollections()
        return MessageFormatter.toDirectChatMessage(directEdit, userId)
    }

    override suspend fun saveMessage(message: ChatLine, emoji: String?): ChatLine {
        // A null emoji removes the user's reaction, and any other value sets that emoji. Both
        // paths return the updated message.
        val target = if (emoji == null) {
            api.removeDirectMessageReaction(threadId, message.id)
        } else {
            api.reactDirectMessage(threadId, message.id, DirectMessageReactionRequest(emoji))
        }
        return MessageFormatter.toDirectChatMessage(target.requireData().withSafeCollections(), userId)
    }

    override suspend fun deleteMessages(ids: List<Long>, everyone: Boolean) {
        // Deleting for everyone is only requested outside the user's own thread, because canPin is
        // false there.
        api.deleteDirectMessages(threadId, DeleteDirectMessagesRequest(ids, everyone && canPin)).requireSuccess()
    }

    override suspend fun setMessagePinned(message: ChatLine, pinned: Boolean) {
        val direct = if (pinned) {
            api.pinDirectMessage(threadId, message.id)
        } else {
            api.unpinDirectMessage(threadId, message.id)
        }
        val response = direct.requireData()
        pendingMessages = response.pinned.map { MessageFormatter.toDirectChatMessage(it, userId) }
        unreadCount = 0
    }

    override fun onStateChanged() {
        if (!session.isWindowFocused) return
        // Only the partner's messages with positive ids count. If there is no such message,
        // nothing is marked.
        val latestPartnerMessage = messages.lastOrNull { !it.mine && it.id > 0 } ?: return
        val latest = latestPartnerMessage.id
        // This de-duplicates read receipts. With lastReadId at 42, a state change that still sees
        // 42 sends nothing, and one that sees 45 sends 45.
        if (latest <= lastReadId) return
        lastReadId = latest
        scope.launch {
            runCatching { api.markDirectChatRead(threadId, MarkDirectReadRequest(latest)).requireData() }
                .onFailure { lastReadId = 0 }
        }
        session.chat.markRead(threadId)
    }

    override fun onMessageEnqueued() {
        // Clearing the timestamp lets the first keystroke after a send emit a typing signal at
        // once instead of waiting out the 3-second throttle.
        lastTypingSentAt = 0
        if (!isSelf) sendTypingSignal(false)
    }

    override fun onInputChanged(field: TextFieldValue) {
        // This is read before super updates input, so the code can detect the change from some
        // text to empty.
        val hadText = input.text.isNotEmpty()
        super.onInputChanged(field)
        // No typing signals are sent in the user's own thread or while a message is being edited.
        if (isSelf || editingMessage != null) return
        val now = System.currentTimeMillis()
        // Typing signals are throttled to one per 3 seconds. With a signal sent at 10000 ms, a
        // keystroke at 12000 ms sends nothing and one at 13500 ms sends again.
        if (input.text.isNotEmpty() && now - lastTypingSentAt > 3_000) {
            lastTypingSentAt = now
            sendTypingSignal(true)
        } else if (hadText && input.text.isEmpty()) {
            lastTypingSentAt = 0
            sendTypingSignal(false)
        }
    }

    private fun sendTypingSignal(typing: Boolean) {
        scope.launch {
            // Failures are ignored, since a lost typing signal only affects the partner's
            // indicator.
            runCatching { api.sendTypingSignal(threadId, TypingSignalRequest(typing)) }
        }
    }

    fun handleEvent(event: NetEvent) {
        when (event) {
            is NetEvent.DirectNew -> {
                updateMessageInLists(MessageFormatter.toDirectChatMessage(event.message, userId))
                // A new message from the thread ends any typing indicator. Calling onStateChanged
                // then sends a read receipt if the window is focused.
                isTyping = false
                onStateChanged()
            }
            is NetEvent.DirectUpdated -> if (messages.any { it.id == event.message.id }) {
                updateMessageInLists(MessageFormatter.toDirectChatMessage(event.message, userId))
            }
            is NetEvent.DirectDeleted -> removeMessagesById(event.messageIds)
            is NetEvent.DirectRead -> if (event.readerId == threadId) {
                // Only the user's own messages with ids from 1 up to the partner's last read id
                // are marked read. With lastReadMessageId 50, message 48 is marked, while 51 and
                // any id of zero or below stay unchanged.
                messages = messages.map { message ->
                    if (!message.mine || message.id !in 1..event.lastReadMessageId) message else message.copy(read = true)
                }
            }
            is NetEvent.Typing -> if (event.userId == threadId) {
                isTyping = event.typing
                typingHideJob?.cancel()
                if (event.typing) {
                    // Hides the indicator when no further typing event arrives
                    typingHideJob = scope.launch {
                        // If no new typing event arrives within 6 seconds, the indicator hides
                        // itself, and each new event restarts this timer.
                        delay(6_000)
                        isTyping = false
                    }
                }
            }
            is NetEvent.BlockChanged -> if (event.userId == threadId) refresh()
            else -> Unit
        }
    }

    fun resetState() {
        messages = emptyList()
        pendingMessages = emptyList()
        // Resetting lastReadId lets the next state change send a read receipt again for the
        // reloaded messages.
        lastReadId = 0
    }
}
