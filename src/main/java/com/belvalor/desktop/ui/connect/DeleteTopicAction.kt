/*
 * Deletes one topic from the current community and, on success, reloads the topic list. Any
 * failure is caught and dropped without a message.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityTopic
import com.belvalor.shared.data.network.PickleApi
import kotlinx.coroutines.CoroutineScope

internal class DeleteTopicAction(
    private val api: PickleApi,
    private val communityChat: CommunityChatViewModel,
    private val topic: CommunityTopic,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        runCatching { api.deleteCommunityTopic(communityChat.communityId, topic.id) }
            .onSuccess {
                // The selection is cleared only when it points at the deleted topic, and this
                // happens before the reload.
                if (communityChat.selectedTopicId == topic.id) communityChat.selectTopic(null)
                communityChat.loadTopics()
            }
    }

}
