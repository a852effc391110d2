package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.AppController
import com.belvalor.shared.data.network.DirectMessageWorldInvite
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage

/** The world invite card's Join: the invite's world, joined through the session manager (its password prompt included). */
internal class WorldInviteJoinJob(
    private val controller: AppController,
    private val invite: DirectMessageWorldInvite,
) : SuspendingCommand {
    override suspend fun runSuspend() {
        val app = controller.container
        runCatching { checkNotNull(app.apiClient.api.minecraftWorldDetails(invite.roomId).requireData().world) }
            .onSuccess { controller.sessionManager.joinWorld(it) }
            .onFailure { controller.showToast(it.userFacingMessage(app.language)) }
    }
}
