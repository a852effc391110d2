/*
 * Provides the join-request inbox for a community chat and a localized suffix for invite statuses.
 * RequestsEditor fetches pending requests once through the API client into local Compose state,
 * then renders one row per request. Each row's buttons send an accept or decline decision in a
 * coroutine tied to this composition. Both buttons drop the row from local state by user id, so
 * the list updates without a reload. A successful accept also refreshes the chat view model, and
 * load or accept failures appear as toasts in the current app language.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.FramedAvatar
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.CommunityJoinRequest
import com.belvalor.shared.data.network.DecideCommunityJoinRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

private val dateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/** Text suffix describing a non-default invite status. */
@Composable
internal fun inviteStatus(status: String, controller: AppController): String = when (status) {
    "disabled" -> controller.container.pickByLanguage(" · выключено", " · off", " · aus")
    "expired" -> controller.container.pickByLanguage(" · истекло", " · expired", " · abgelaufen")
    "exhausted" -> controller.container.pickByLanguage(" · закончилось", " · used up", " · aufgebraucht")
    else -> ""
}

/** Inbox of pending join requests with accept/decline buttons. */
@Composable
internal fun RequestsEditor(viewModel: CommunityChatViewModel, controller: AppController) {
    val appVm = controller.container
    val api = appVm.apiClient.api
    val scope = rememberCoroutineScope()
    // Both values survive recomposition through remember but start over, empty and unloaded,
    // whenever this editor re-enters the composition.
    var requests by remember { mutableStateOf<List<CommunityJoinRequest>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }

    // On failure the previous list is kept and a toast is shown. Loaded is set either way, so the
    // empty hint can still appear after a failed first fetch.
    suspend fun refresh() {
        runCatching { api.communityJoinRequests(viewModel.communityId).requireData() }
            .onSuccess { requests = it }
            .onFailure { controller.showToast(it.userFacingMessage(appVm.language)) }
        loaded = true
    }

    // The Unit key runs the fetch once per entry into composition, not on each recomposition. A
    // different viewModel passed later does not trigger a new fetch.
    LaunchedEffect(Unit) { refresh() }

    // The empty hint is shown only once a load attempt has finished.
    if (requests.isEmpty() && loaded) {
        AppText(
            appVm.pickByLanguage("Заявок нет", "No requests", "Keine Anfragen"),
            style = AppTypography.bodyMedium,
        )
    }

    requests.forEach { req ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val draftUrl = DefaultArtCache.resolveUrl(req.avatarUri, req.avatarId)
            FramedAvatar(draftUrl, req.displayName, req.avatarFrameId, size = 34.dp)
            // Weight 1f gives the name all leftover width, so the two buttons keep their size.
            // Long names are cut to a single line.
            AppText(
                req.displayName,
                style = AppTypography.labelLarge,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            AppTextButton(
                appVm.pickByLanguage("Принять", "Accept", "Annehmen"),
                onClick = {
                    scope.launch {
                        runCatching {
                            // True marks acceptance. The chat view model is refreshed only when
                            // this call succeeds.
                            api.decideCommunityJoinRequest(viewModel.communityId, req.userId, DecideCommunityJoinRequest(true)).requireSuccess()
                        }.onSuccess { viewModel.refresh() }
                            .onFailure { controller.showToast(it.userFacingMessage(appVm.language)) }
                        // The row is removed after the call finishes, whether it succeeded or
                        // failed. Filtering by userId removes every entry with that id: for
                        // example, requests from users 5, 7 and 5 leave only user 7.
                        requests = requests.filterNot { it.userId == req.userId }
                    }
                },
                height = 30.dp,
                compact = true,
            )
            AppTextButton(
                appVm.pickByLanguage("Отклонить", "Decline", "Ablehnen"),
                onClick = {
                    scope.launch {
                        // Decline removes the row before the request is sent. The call's result is
                        // discarded, so there is no toast and no view model refresh either way.
                        requests = requests.filterNot { it.userId == req.userId }
                        runCatching {
                            // False marks the decision as a decline.
                            api.decideCommunityJoinRequest(viewModel.communityId, req.userId, DecideCommunityJoinRequest(false)).requireSuccess()
                        }
                    }
                },
                height = 30.dp,
                compact = true,
                role = DisplayRole.Secondary,
            )
        }
    }
}
