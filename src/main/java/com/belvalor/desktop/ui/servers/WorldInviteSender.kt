/*
 * Sends one invite request for all selected friend ids and reports the result as a toast. On
 * success, the ids the server reports as sent are merged into the invited set, and the selection
 * is cleared. On failure, an error message is shown instead. The inviting flag is set back to
 * false after either outcome.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.WorldInviteRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

class WorldInviteSender(
    private val api: PickleApi,
    private val worldId: String,
    private val selectedFriends: MutableState<Set<String>>,
    private val controller: AppController,
    private val appVm: AppViewModel,
    private val invitedFriends: MutableState<Set<String>>,
    private val inviting: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        val result = runCatching {
            // The whole selection goes out in one request. An empty selection is still sent.
            val request = WorldInviteRequest(selectedFriends.value.toList())
            // An exception from the call or from requireData is routed by runCatching to
            // onFailure.
            api.inviteToWorld(worldId, request).requireData()
        }
        result.onSuccess { response ->
            val current = invitedFriends.value
            // Only ids in response.sent are added. Skipped ids stay out of the invited set but
            // still leave the selection on the next line.
            invitedFriends.value = current + response.sent
            selectedFriends.value = emptySet()
            // The first match wins. With sent empty, the "already invited" text shows even if a
            // skip reason contains "closed". With sent=[a,b] and one reason containing "closed",
            // the closed-messages text shows. With sent=[a,b] and no such reason, the toast reads
            // "Invited: 2". The match on "closed" is case-sensitive.
            val message = when {
                response.sent.isEmpty() -> appVm.pickByLanguage(
                    "Они уже позваны",
                    "They are already invited",
                    "Sie sind schon eingeladen"
                )
                response.skipped.any { it.reason.contains("closed") } -> appVm.pickByLanguage(
                    "Позвали, но у некоторых закрыты сообщения",
                    "Invited, but some have messages closed",
                    "Eingeladen, aber bei manchen sind Nachrichten geschlossen"
                )
                else -> appVm.pickByLanguage(
                    "Позвали: ${response.sent.size}",
                    "Invited: ${response.sent.size}",
                    "Eingeladen: ${response.sent.size}"
                )
            }
            controller.showToast(message)
        }.onFailure { error ->
            controller.showToast(error.userFacingMessage(appVm.language))
        }
        // This line runs after both branches, so the flag is cleared whether the request succeeded
        // or failed.
        inviting.value = false
    }
}
