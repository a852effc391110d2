/*
 * Sends the edited social links to the server and, on success, passes the returned profile to the
 * app controller and the profile view model before calling onDone. A failure becomes a message in
 * the app's language in errorState. savingState goes back to false after either outcome, so a
 * saving indicator driven by it stops once the call returns.
 */
package com.belvalor.desktop.profile

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.ProfileViewModel
import com.belvalor.shared.data.network.SocialLinksRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.withSafeCollections

internal class SaveSocialLinks(
    private val viewModel: AppViewModel,
    private val links: MutableState<Map<String, String>>,
    private val controller: AppController,
    private val profileVm: ProfileViewModel,
    private val onDone: () -> Unit,
    private val errorState: MutableState<String?>,
    private val savingState: MutableState<Boolean>,
) {
    suspend fun startSave() {
        // Each value is trimmed before sending, e.g. " name " becomes "name", while keys are sent
        // unchanged; anything thrown by the request or by requireData goes to onFailure.
        runCatching {
            viewModel.apiClient.api.updateSocialLinks(
                SocialLinksRequest(links.value.mapValues { it.value.trim() }),
            ).requireData()
        }.onSuccess {
            // The profile returned by the server goes to the app controller and the profile view
            // model before onDone, so the open profile shows the updated links.
            val safeProfile = it.withSafeCollections()
            controller.onProfileLoaded(safeProfile)
            profileVm.updateProfile(safeProfile)
            onDone()
        }.onFailure { error ->
            errorState.value = error.userFacingMessage(viewModel.language)
        }
        // Runs after both branches, so saving ends on success and on failure alike.
        savingState.value = false
    }
}
