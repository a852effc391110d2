package com.belvalor.desktop.app.moderation

import com.belvalor.shared.data.network.BanUserRequest
import com.belvalor.shared.data.network.RestrictionRequest
import com.belvalor.shared.data.network.WipeProfileRequest
import com.belvalor.shared.data.network.requireSuccess

/**
 * Apply a punishment of the given [type].
 *
 * @param type which punishment to apply.
 * @param viewModel the moderation view model, read for the API service.
 * @param durationHours sent with the restriction, or null.
 * @param onDone invoked after a successful apply.
 */
class PunishUserAction(
    private val userId: String,
    private val type: PunishmentType,
    private val viewModel: ModerationViewModel,
    private val reason: String,
    private val durationHours: Long?,
    private val onDone: () -> Unit
) {
    /**
     * Runs one punishment request and calls onDone only if it succeeds; a failing requireSuccess
     * throws out of this method, so onDone is skipped.
     */
    suspend fun runSuspend() {
        // The id is trimmed before sending, so stray spaces around a pasted id don't reach the
        // request.
        val id = userId.trim()

        val api = viewModel.api

        when (type) {
            // Ban, Freeze, BanStream and BanWorld all carry durationHours; Wipe and ClearDecoration
            // send only the reason.
            PunishmentType.Ban -> api.banModerationUser(id, BanUserRequest(reason, durationHours)).requireSuccess()
            PunishmentType.Freeze -> api.freezeModerationUser(id, RestrictionRequest(reason, durationHours)).requireSuccess()
            PunishmentType.BanStream -> api.banModerationUserStream(id, RestrictionRequest(reason, durationHours)).requireSuccess()
            PunishmentType.BanWorld -> api.banModerationUserWorld(id, RestrictionRequest(reason, durationHours)).requireSuccess()
            PunishmentType.Wipe -> api.wipeModerationUserProfile(id, WipeProfileRequest(reason)).requireSuccess()
            PunishmentType.ClearDecoration -> api.clearModerationUserDecoration(id, WipeProfileRequest(reason)).requireSuccess()
        }

        // Reached only after requireSuccess passed in the branch above.
        onDone()
    }
}
