/*
 * Holds a chosen community together with an optional topic id.
 */
package com.belvalor.desktop.ui.servers

import com.belvalor.shared.data.network.Community

data class WorldCommunityChoice(
    val community: Community,
    val topicId: Long?
)
