/*
 * Holds repositories, a path and app state for community chat, and orders topics by ascending
 * position through a private comparator.
 */
package com.belvalor.desktop.app.chat

import com.belvalor.shared.data.network.CommunityTopic

class CommunityChatViewModel(
    private val repositories: PickleRepositories,
    private val path: PicklePath,
    private val appState: PickleAppState,
) {
    private class TopicPositionComparator : Comparator<CommunityTopic> {
        override fun compare(a: CommunityTopic, b: CommunityTopic): Int =
            a.position.compareTo(b.position)
    }
}
