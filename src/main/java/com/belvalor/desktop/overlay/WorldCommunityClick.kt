/*
 * Click handler that asks the controller's overlay to open the group chat for the world's
 * community id, passing the world's topic id. It keeps no state beyond the controller and world it
 * was built with.
 */
package com.belvalor.desktop.overlay

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.ChatTarget
import com.belvalor.shared.data.network.WorldCommunityDto

/**
 * Opens the world's community topic.
 */
internal class WorldCommunityClick(
    private val controller: AppController,
    private val world: WorldCommunityDto
) : () -> Unit {

    override fun invoke() {
        controller.overlay.handleEvent(
            ChatTarget.Group(world.communityId),
            world.topicId
        )
    }
}
