/*
 * Reads and updates the world chats stored in local settings, and picks a display title for a
 * community topic.
 */
package com.belvalor.desktop.ui.servers

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.core.LocalSettingsData
import com.belvalor.desktop.core.LocalSettingsStore
import com.belvalor.shared.data.network.WorldCommunityDto

object WorldChatUtils {
    fun communityChats(settingsStore: LocalSettingsStore): List<WorldCommunityDto> {
        // A missing list counts as empty, and entries whose communityId is zero or negative are
        // left out.
        return (settingsStore.settings.worldChats ?: emptyList()).filter { it.communityId > 0L }
    }

    fun addCommunityChat(settingsStore: LocalSettingsStore, item: WorldCommunityDto) {
        settingsStore.updateSettings { it.withCommunityChat(item) }
    }

    fun topicTitle(app: AppController, item: WorldCommunityDto): String {
        // A blank topic name falls back to a localized general-chat title.
        return item.topicName.ifBlank { app.container.pickByLanguage("Общий чат", "General chat", "Allgemeiner Chat") }
    }

    // Puts the chat first, drops any older entry for the same community and keeps at most 30.
    private fun LocalSettingsData.withCommunityChat(item: WorldCommunityDto): LocalSettingsData {
        val existing = (worldChats ?: emptyList()).filterNot { it.communityId == item.communityId }
        // With 30 stored chats and a new community, the list becomes 31 entries; take(30) then
        // drops the oldest entry.
        return copy(worldChats = (listOf(item) + existing).take(30))
    }
}
