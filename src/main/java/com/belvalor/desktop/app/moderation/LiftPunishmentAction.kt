package com.belvalor.desktop.app.moderation

import com.belvalor.shared.data.network.requireSuccess

/**
 * Lift a punishment of the given type from a user.
 *
 * @param type which punishment to lift.
 * @param viewModel read for the API service.
 * @param userId the punished user's id.
 */
class LiftPunishmentAction(private val type: PunishmentType, private val viewModel: ModerationViewModel, private val userId: String) {
    /**
     * Each lifting branch throws through requireSuccess on failure; Wipe and ClearDecoration
     * return without any request.
     */
    suspend fun runSuspend() {
        val api = viewModel.api
        val id = userId

        // The when covers every PunishmentType, so adding a type forces a decision here.
        when (type) {
            PunishmentType.Ban -> api.unbanModerationUser(id).requireSuccess()
            PunishmentType.Freeze -> api.unfreezeModerationUser(id).requireSuccess()
            PunishmentType.BanStream -> api.unbanModerationUserStream(id).requireSuccess()
            PunishmentType.BanWorld -> api.unbanModerationUserWorld(id).requireSuccess()
            // Nothing to lift for these.
            PunishmentType.Wipe, PunishmentType.ClearDecoration -> Unit
        }
    }
}
