/*
 * Runs chat work as coroutines in a scope the caller supplies, and shows any failure as a
 * user-facing error through the app state. The general runner calls a cleanup callback before
 * showing the error. The message runner uploads an attachment if needed and sends the message. It
 * then either replaces the local copy with a Sent copy or marks that copy Failed.
 */
package com.belvalor.desktop.app.chat

import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChatViewModel(
    private val path: PicklePath,
    val appState: PickleAppState,
) {
    fun CoroutineScope.runSuspend(
        block: suspend () -> Unit,
        onFailure: () -> Unit,
    ) {
        launch {
            runCatching { block() }
                .onFailure {
                    onFailure()
                    appState.showError(it.userFacingMessage(settings.language))
                }
        }
    }

    fun CoroutineScope.runSuspend(
        message: ChatMessage,
    ) {
        launch {
            runCatching {
                val token = message.token
                // A stored draft is reused, so a retry skips the upload; with no draft and no
                // token the draft stays null.
                val draft = message.draft ?: token?.let { uploadAttachment(it) }
                message.setDraft(draft)
                sendMessage(message, draft)
            }
                .onSuccess {
                    pendingMap.remove(message.id)
                    // The local entry is dropped before the upsert, so the sent copy replaces it
                    // even if the returned line carries a different id.
                    val filtered = messages.filter { it.id != message.id }
                    updateMessages(
                        MessageFormatter.upsertMessage(filtered, it.copy(status = SendStatus.Sent))
                    )
                    onMessageSent(it)
                }
                .onFailure {
                    val updated = messages.map { item ->
                        if (item.id == message.id) item.copy(status = SendStatus.Failed)
                        else item
                    }
                    updateMessages(updated)
                    appState.showError(it.userFacingMessage(settings.language))
                    updateError(it)
                }
        }
    }
}
