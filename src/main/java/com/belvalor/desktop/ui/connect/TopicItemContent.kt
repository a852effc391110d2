/*
 * Renders one topic chip of a lazy list by index. The chip is highlighted only when the community
 * row is shown and the view model's selected topic matches. Clicking it selects that topic.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityTopic

internal class TopicItemContent(
    private val topics: List<CommunityTopic>,
    private val showCommunityRow: Boolean,
    private val viewModel: CommunityChatViewModel
) {
    @Composable
    fun renderTopic(scope: LazyItemScope, index: Int) {
        val topic = topics[index]
        val label = topic.name
        // When showCommunityRow is false, no chip is active, even the selected topic.
        val active = showCommunityRow && viewModel.selectedTopicId == topic.id
        val unread = topic.unread
        val onClick: () -> Unit = { viewModel.selectTopic(topic.id) }
        sectionChip(label, active, unread, action = null, onClick = onClick)
    }
}
