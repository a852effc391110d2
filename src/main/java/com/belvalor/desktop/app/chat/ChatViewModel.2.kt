/*
 * Holds the Compose state of one chat screen and leaves the server calls to subclasses through the
 * abstract load, send, upload, edit, save, delete and pin methods. `loadInitial` and `refresh`
 * fetch the newest page and merge it with local lines, while `resendPending` and `jumpToMessage`
 * page backwards from the lowest positive id. Sending goes from `enqueueMessage` (a local line
 * with a negative id, kept in `pendingById`) to `launchSend`, which uploads, sends, then swaps the
 * line for the server copy or marks it failed for `retryMessage`. Edits, notes, pins and deletions
 * run through `runAction`, which shows a toast on failure.
 */
package com.belvalor.desktop.app.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.media.VoiceRecording
import com.belvalor.desktop.net.FileUploader
import com.belvalor.shared.data.network.ChatFileInfo
import com.belvalor.shared.data.network.VoiceInfo
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.Instant
import java.util.UUID

abstract class ChatViewModel(
    protected val session: AppController,
    protected val scope: CoroutineScope,
) {
    protected val appState get() = session.container
    val api get() = appState.apiClient.api
    /**
     * Built once, on first access, from whatever `api` returns at that moment; later changes to
     * the container's client do not reach it.
     */
    protected val client by lazy {
        FileUploader(api)
    }
    /**
     * Getters like this one read the session on every access, so they follow a change of user or
     * container.
     */
    protected val userId get() = session.user.userId

    /**
     * Server lines sorted by ascending id, followed by local lines whose ids are zero or below, in
     * the order `sortMessages` produces.
     */
    var messages by mutableStateOf<List<ChatLine>>(emptyList())
        protected set
    /**
     * Filled from `page.pinned` by `loadInitial` and `refresh`; `pinMessage` checks membership
     * here to decide whether to pin or unpin.
     */
    var pendingMessages by mutableStateOf<List<ChatLine>>(emptyList())
        protected set
    var unreadCount by mutableStateOf(0)
    /**
     * Set to true when `loadInitial` starts and to false once its load finishes, whether it
     * succeeded or failed.
     */
    var hasMore by mutableStateOf(true)
        protected set
    var refreshing by mutableStateOf(false)
        private set

    /**
     * Holds the last page's `hasMore`; while false, `resendPending` and `jumpToMessage` stop
     * asking for older pages.
     */
    var sending by mutableStateOf(false)
        private set

    var busy by mutableStateOf(false)
        private set

    /**
     * Holds the user-facing error text of a failed `loadInitial` and is reset to null after a
     * successful one.
     */
    var draft by mutableStateOf<String?>(null)
        protected set

    var input by mutableStateOf(TextFieldValue())
        private set

    var editingMessage by mutableStateOf<ChatLine?>(null)
        protected set

    var replyTarget by mutableStateOf<ChatLine?>(null)

    var attachment by mutableStateOf<Attachment?>(null)

    var selectedIds by mutableStateOf<Set<Long>>(emptySet())
        private set

    /**
     * Set only when the target is in `messages`, either immediately or after `jumpToMessage` has
     * loaded enough older pages.
     */
    var lastMessageId by mutableStateOf<Long?>(null)

    /**
     * Keeps the send data of each local message, keyed by its negative id, until the server
     * accepts it; `retryMessage` needs this entry to send again.
     */
    private val pendingById = HashMap<Long, ChatMessage>()

    // Local messages get negative ids until the server has accepted them.
    private var tempIdCounter = -1L

    /**
     * When not null, `submitInput` refuses new messages but still lets an edit go through.
     */
    abstract val blockedReason: String?

    open val isReadOnly: Boolean get() = false
    open val canAttach: Boolean get() = true
    open val canForward: Boolean get() = true
    open val canRecordVoice: Boolean get() = true
    open val canEdit: Boolean get() = true
    open val canPin: Boolean get() = true

    /**
     * Called after a successful `loadInitial` or `refresh`, once the lists are updated.
     */
    abstract fun onStateChanged()

    /**
     * Null asks for the newest page; otherwise the page older than the given id, as
     * `resendPending` passes the lowest positive id it holds.
     */
    protected abstract suspend fun loadMessage(beforeId: Long?): LinePage

    /**
     * `mediaId` is the string returned by `uploadAttachment`, or null when there is no attachment.
     */
    protected abstract suspend fun sendMessage(message: ChatMessage, mediaId: String?): ChatLine

    protected abstract suspend fun uploadAttachment(attachment: Attachment): String

    protected abstract suspend fun editMessage(current: ChatLine, text: String): ChatLine

    protected abstract suspend fun saveMessage(current: ChatLine, text: String?): ChatLine

    protected abstract suspend fun deleteMessages(ids: List<Long>, deleteForEveryone: Boolean)

    protected abstract suspend fun setMessagePinned(current: ChatLine, pinned: Boolean)

    fun loadInitial() {
        hasMore = true
        scope.launch {
            runCatching { loadMessage(null) }
                .onSuccess { page ->
                    messages = sortMessages(page.lines)
                    // The page's `hasMore` goes into `sending`, which gates loading older pages;
                    // `hasMore` itself is only the loading flag here.
                    sending = page.hasMore
                    page.pinned?.let { pendingMessages = it }
                    draft = null
                    onStateChanged()
                }
                .onFailure { draft = it.userFacingMessage(appState.language) }
            hasMore = false
        }
    }

    // Refreshes overlap when events come in quick succession: only the newest one's page is shown.
    private val refreshes = java.util.concurrent.atomic.AtomicInteger()

    fun refresh() {
        val refresh = refreshes.incrementAndGet()
        scope.launch {
            runCatching { loadMessage(null) }
                .onSuccess { page ->
                    if (refresh != refreshes.get()) return@onSuccess
                    messages = sortMessages(page.lines, page.hasMore)
                    page.pinned?.let { pendingMessages = it }
                    onStateChanged()
                }
        }
    }

    /**
     * The result is kept local messages with positive ids older than the page's lowest id, then
     * the page sorted by id, then every local message with an id of zero or below. For example,
     * local 5, 6, 9, -1 and a page of 10, 8, 9 give 5, 6, 8, 9, 10, -1. An empty page keeps all
     * local positive ids, unless the page says nothing older is left (deleted ones go then).
     */
    private fun sortMessages(list: List<ChatLine>, hasMore: Boolean = true): List<ChatLine> {
        val sorted = list.sortedBy { it.id }
        val local = messages.filter { it.id > 0 && hasMore }
        // With an empty page this is `Long.MAX_VALUE`, so every kept local positive line passes
        // the filter below.
        val maxServerId = sorted.firstOrNull()?.id ?: Long.MAX_VALUE
        return (local.filter { it.id < maxServerId } +
                sorted +
                messages.filter { it.id <= 0 })
    }

    fun resendPending() {
        // Skips the call while a load is already running, or when the last page said nothing older
        // is left.
        if (refreshing || !sending) return
        // Returns early when there is no server line yet to page back from.
        val beforeId = messages.firstOrNull { it.id > 0 }?.id ?: return
        refreshing = true
        scope.launch {
            runCatching { loadMessage(beforeId) }
                .onSuccess { page ->
                    messages = MessageFormatter.mergeMessages(page.lines, messages)
                    sending = page.hasMore
                }
                .onFailure { session.showToast(it.userFacingMessage(appState.language)) }
            // Reset after success and failure alike, so a failed load does not block later calls.
            refreshing = false
        }
    }

    fun jumpToMessage(messageId: Long) {
        if (messages.any { it.id == messageId }) {
            lastMessageId = messageId
            return
        }
        // `busy` stays true for the whole search, covering every page loaded inside the loop.
        busy = true
        scope.launch {
            var attempts = 0
            // The whole loop is inside one `runCatching`, so the first failing page ends the
            // search, shows its error, and then falls through to the not-found check.
            runCatching {
                // Loads at most 40 older pages, one per pass, and stops early once the id appears
                // or the server reports no more pages.
                while (messages.none { it.id == messageId } && sending && attempts < 40) {
                    val beforeId = messages.firstOrNull { it.id > 0 }?.id ?: break
                    val page = loadMessage(beforeId)
                    messages = MessageFormatter.mergeMessages(page.lines, messages)
                    sending = page.hasMore
                    attempts += 1
                }
            }.onFailure { session.showToast(it.userFacingMessage(appState.language)) }
            busy = false
            if (messages.any { it.id == messageId }) {
                lastMessageId = messageId
            } else {
                session.showToast(
                    appState.pickByLanguage(
                        ru = "Сообщение не найдено",
                        en = "Message not found",
                        de = "Nachricht nicht gefunden",
                    )
                )
            }
        }
    }

    open fun onInputChanged(value: TextFieldValue) {
        val truncated = MessageFormatter.truncate(value.text)
        // Text that is unchanged keeps the caller's selection and composition; text cut by
        // `truncate` gets its caret placed at the new end.
        input = if (truncated == value.text) {
            value
        } else {
            TextFieldValue(truncated, TextRange(truncated.length))
        }
    }

    fun insertText(text: String) {
        val start = input.selection.min
        val end = input.selection.max
        // Replaces the selection, or inserts at the caret when it is collapsed. For example,
        // "hello" with 1..3 selected and "XY" inserted gives "hXYlo" with the caret at 3.
        val newText = input.text.replaceRange(start, end, text)
        // Goes through `onInputChanged`, so an over-long result is truncated and the caret then
        // moves to the end.
        onInputChanged(TextFieldValue(newText, TextRange(start + text.length)))
    }

    fun startEditing(message: ChatLine) {
        // Starting an edit drops any reply or attachment, so an edit can change only the text.
        editingMessage = message
        replyTarget = null
        attachment = null
        input = TextFieldValue(message.text, TextRange(message.text.length))
    }

    fun clearEditing() {
        editingMessage = null
        input = TextFieldValue()
    }

    fun editLastOwnMessage() {
        val own = messages.lastOrNull {
            // Picks the newest line that matches; local lines are skipped because their ids are
            // zero or below.
            it.isSentPlainText() && it.text.isNotBlank() && it.id > 0
        } ?: return
        startEditing(own)
    }

    fun submitInput() {
        // When `blockedReason` is not null, only edits go through here. New messages are rejected.
        if (blockedReason != null && editingMessage == null) return
        // The text is trimmed before it is compared and sent, so spaces added around an edit count
        // as no change.
        val text = input.text.trim()
        val editing = editingMessage
        if (editing != null) {
            if (text.isEmpty() || text == editing.text) {
                clearEditing()
            } else {
                // The field is cleared before the server call, and a failed edit only shows a
                // toast; the typed text is not put back.
                clearEditing()
                runAction {
                    val updated = editMessage(editing, text)
                    updateMessageInLists(updated)
                }
            }
            return
        }
        val attachmentToSend = attachment
        if (text.isEmpty() && attachmentToSend == null) return
        input = TextFieldValue()
        // Input, attachment and reply are all cleared before enqueueing, so a second submit cannot
        // send them twice.
        attachment = null
        // `also` returns the old value and then clears the field, so the reply is used once.
        val reply = replyTarget.also { replyTarget = null }
        enqueueMessage(text, attachmentToSend, reply)
    }

    fun sendText(text: String) {
        val reply = replyTarget.also { replyTarget = null }
        enqueueMessage(text, null, reply)
    }

    fun sendGif(gif: Attachment.Gif) {
        val reply = replyTarget.also { replyTarget = null }
        enqueueMessage("", gif, reply)
    }

    fun sendVoice(recording: VoiceRecording) {
        val reply = replyTarget.also { replyTarget = null }
        enqueueMessage("", Attachment.Voice(recording), reply)
    }

    private fun enqueueMessage(text: String, attachment: Attachment?, reply: ChatLine?) {
        val message = ChatMessage(
            id = tempIdCounter--,
            clientId = UUID.randomUUID().toString(),
            text = text,
            token = attachment,
            replyId = reply?.id?.takeIf { it > 0 },
        )
        // Stored before the send starts, so the data is there to retry if the first attempt fails.
        pendingById[message.id] = message
        messages = MessageFormatter.upsertMessage(messages, buildMessage(message, reply))
        onMessageEnqueued()
        launchSend(message)
    }

    private fun buildMessage(message: ChatMessage, reply: ChatLine?): ChatLine {
        val attachment = message.token
        // Local files are shown by their file URI, GIFs by their preview URL; voice and other
        // attachments have no media path.
        val mediaPath = (attachment as? Attachment.Media)?.file?.toURI()?.toString()
            ?: (attachment as? Attachment.Gif)?.previewUrl
        val mediaType = when (attachment) {
            is Attachment.Media -> mediaKindOf(attachment.file.name)
            is Attachment.Gif -> "gif"
            is Attachment.Voice -> "voice"
            else -> null
        }
        val gif = attachment as? Attachment.Gif
        return ChatLine(
            id = message.id,
            senderId = userId,
            senderName = session.user.displayName,
            senderUsername = session.user.username,
            senderAvatar = session.user.avatarUri,
            senderFrame = session.user.avatarFrameId ?: "",
            mine = true,
            text = message.text,
            mediaUri = mediaPath,
            mediaType = mediaType,
            width = gif?.width ?: 0,
            height = gif?.height ?: 0,
            createdAt = Instant.now().toString(),
            quote = reply?.let {
                Quote(it.id, it.senderName, MessageFormatter.messagePreview(it, appState.language), it.mediaType)
            },
            voice = (attachment as? Attachment.Voice)?.let {
                VoiceInfo(it.recording.durationMs, it.recording.waveform)
            },
            file = (attachment as? Attachment.AsFile)?.let {
                ChatFileInfo(it.file.name, it.file.length())
            },
            state = SendStatus.Sending,
        )
    }

    private fun launchSend(message: ChatMessage) {
        scope.launch {
            runCatching {
                val token = message.token
                // A stored draft is reused, so a retry does not upload the attachment again; with
                // no attachment the draft stays null.
                val draft = message.draft ?: token?.let { uploadAttachment(it) }
                message.draft = draft
                sendMessage(message, draft)
            }.onSuccess { sent ->
                pendingById.remove(message.id)
                // The local copy is removed first, so the sent message is placed by its server id.
                val filtered = messages.filter { it.id != message.id }
                messages = MessageFormatter.upsertMessage(filtered, sent.copy(state = SendStatus.Sent))
                onMessageSent(sent)
            }.onFailure { error ->
                messages = messages.map {
                    if (it.id == message.id) it.copy(state = SendStatus.Failed) else it
                }
                session.showToast(error.userFacingMessage(appState.language))
                onError(error)
            }
        }
    }

    protected fun mediaKindOf(name: String): String {
        // A name with no known type becomes an empty string and falls through to "photo".
        val mime = FileUploader.lookupMimeType(name).orEmpty()
        return when {
            mime == "image/gif" -> "gif"
            mime.startsWith("video/") -> "video"
            else -> "photo"
        }
    }

    /**
     * These three hooks are empty by default. They run after the local line is added, after a send
     * succeeds, and after a send fails (following its toast).
     */
    protected open fun onMessageEnqueued() {
    }

    protected open fun onMessageSent(message: ChatLine) {
    }

    protected open fun onError(error: Throwable) {
    }

    fun retryMessage(message: ChatLine) {
        // Only lines that still have send data can be retried; the same `ChatMessage` is reused,
        // keeping its id, client id and any stored upload result.
        val pending = pendingById[message.id] ?: return
        messages = messages.map {
            if (it.id == message.id) it.copy(state = SendStatus.Sending) else it
        }
        launchSend(pending)
    }

    fun removeMessage(message: ChatLine) {
        pendingById.remove(message.id)
        // Also removes the send data, so the line can no longer be retried.
        messages = messages.filter { it.id != message.id }
    }

    fun saveNote(message: ChatLine, note: String) {
        // Local lines have no server copy, so notes on them are ignored.
        if (message.id <= 0) return
        runAction {
            // Only a changed note is sent; an unchanged one is passed as null.
            val updated = saveMessage(message, if (message.myReaction != note) note else null)
            updateMessageInLists(updated)
        }
    }

    fun pinMessage(message: ChatLine) {
        // Pins the message when it is not in the pinned list and unpins it when it is; neither
        // list is changed here.
        val pin = pendingMessages.none { it.id == message.id }
        runAction {
            setMessagePinned(message, pin)
        }
    }

    protected fun updateMessageInLists(message: ChatLine) {
        messages = MessageFormatter.upsertMessage(messages, message)
        // `map` only replaces a line already in the pinned list and never adds one.
        pendingMessages = pendingMessages.map { if (it.id == message.id) message else it }
    }

    fun removeMessages(ids: List<Long>, deleteForEveryone: Boolean) {
        // Ids of zero or below belong to local lines and are never sent for deletion.
        val realIds = ids.filter { it > 0 }
        if (realIds.isEmpty()) return
        val previous = messages
        // The lines are removed before the server answers; on failure `previous` is restored,
        // while the pinned list is filtered only after the delete succeeds.
        messages = messages.filter { it.id !in realIds }
        selectedIds = emptySet()
        runAction(onError = { messages = previous }) {
            deleteMessages(realIds, deleteForEveryone)
            pendingMessages = pendingMessages.filter { it.id !in realIds }
        }
    }

    /**
     * Changes local state only, with no server call, and also drops the ids from the selection.
     */
    protected fun removeMessagesById(ids: Collection<Long>) {
        val idSet = ids.toSet()
        messages = messages.filter { it.id !in idSet }
        pendingMessages = pendingMessages.filter { it.id !in idSet }
        selectedIds = selectedIds - idSet
    }

    fun toggleSelection(messageId: Long) {
        // Only server lines, with positive ids, can be selected.
        if (messageId <= 0) return
        selectedIds = if (messageId in selectedIds) selectedIds - messageId else selectedIds + messageId
    }

    fun clearSelection() {
        selectedIds = emptySet()
    }

    protected fun runAction(
        onError: () -> Unit = {},
        block: suspend () -> Unit,
    ) {
        scope.launch {
            runCatching { block() }
                .onFailure {
                    // The caller's rollback runs before the toast is shown.
                    onError()
                    session.showToast(it.userFacingMessage(appState.language))
                }
        }
    }

    private companion object
}
