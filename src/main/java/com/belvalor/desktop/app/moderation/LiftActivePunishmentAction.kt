package com.belvalor.desktop.app.moderation

import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.domain.model.ActivePunishment

/**
 * Lift an active punishment, routing by its kind (the active-punishment twin of [LiftPunishmentAction]).
 */
class LiftActivePunishmentAction(private val punishment: ActivePunishment, private val viewModel: ModerationViewModel) {
    /**
     * The kind string picks the unlift call; it must match the kinds the server reports on active
     * punishments.
     */
    suspend fun runSuspend() {
        val api = viewModel.api
        val id = punishment.userId

        // An unknown or misspelled kind is not rejected: it lifts the main ban instead.
        when (punishment.kind) {
            "freeze" -> api.unfreezeModerationUser(id).requireSuccess()
            "stream_ban" -> api.unbanModerationUserStream(id).requireSuccess()
            "world_ban" -> api.unbanModerationUserWorld(id).requireSuccess()
            // Any other kind falls back to lifting the main ban.
            else -> api.unbanModerationUser(id).requireSuccess()
        }
    }
}
