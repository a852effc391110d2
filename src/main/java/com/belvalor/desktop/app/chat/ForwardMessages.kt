/*
 * Forwards the selected message ids to each chat target in turn, then clears the selection, shows
 * a localized notice and schedules a reload. Each request gets a fresh random client id. Direct
 * targets use the direct endpoint, and groups use the community one with no topic. A blank text
 * sends no comment.
 */
package com.belvalor.desktop.app.chat

import com.belvalor.shared.data.network.ForwardCommunityMessagesRequest
import com.belvalor.shared.data.network.ForwardDirectMessageRequest
import com.belvalor.shared.data.network.requireData
import java.util.UUID

internal class ForwardMessages(
    private val targets: List<ChatTarget>,
    private val chat: ChatViewModel,
    private val viewModel: MessagesViewModel,
    private val recipients: List<Long>,
    private val communityId: Long?,
    private val text: String,
) {
    /**
     * Calls run one after another in list order. If requireData throws for a target, the later
     * targets and the success steps are skipped. An empty target list goes straight to the success
     * steps.
     */
    suspend fun runTyped() {
        for (target in targets) {
            when (target) {
                is ChatTarget.Direct ->
                    viewModel.api.forwardDirectMessages(
                        target.userId,
                        ForwardDirectMessageRequest(
                            clientId = UUID.randomUUID().toString(),
                            messageIds = recipients,
                            sourceCommunityId = communityId,
                            comment = text.takeIf { it.isNotBlank() },
                        ),
                    ).requireData()
                is ChatTarget.Group ->
                    viewModel.api.forwardCommunityMessages(
                        target.communityId,
                        ForwardCommunityMessagesRequest(
                            clientId = UUID.randomUUID().toString(),
                            messageIds = recipients,
                            sourceCommunityId = communityId,
                            topicId = null,
                            comment = text.takeIf { it.isNotBlank() },
                        ),
                    ).requireData()
            }
        }
        // Reached only after every target's call has returned.
        chat.clearSelection()
        // The success notice goes through the toast, localized.
        viewModel.controller.showToast(
            viewModel.session.pickByLanguage("Переслано", "Forwarded", "Weitergeleitet"),
        )
        viewModel.scheduleReload()
    }
}
