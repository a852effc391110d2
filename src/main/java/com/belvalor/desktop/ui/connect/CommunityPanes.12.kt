/*
 * Shows a community's bans as rows of avatar, name, optional reason and an unban button, with a
 * localized message when the list is empty and nothing is loading. The list is fetched by
 * fetchMembers when the composable first runs. The same banList and loading states are passed to
 * each row's UnbanMemberAction.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.CommunityBan
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import com.belvalor.desktop.ui.components.AppAvatar
import kotlinx.coroutines.launch

// The bans editor loads the banned members of a community and lists each one with an unban action.
@Composable
internal fun BansEditor(chat: CommunityChatViewModel, main: AppController) {
    val appViewModel = main.container
    val api = appViewModel.apiClient.api
    val scope = rememberCoroutineScope()
    val banList = remember { mutableStateOf<List<CommunityBan>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }

    // Keyed on api and chat, so a new lambda instance is created only when either changes. That
    // makes the LaunchedEffect below cancel and refetch for a different community.
    val loadBans: suspend CoroutineScope.() -> Unit = remember(api, chat) {
        {
            fetchMembers(api, chat, banList, loading)
        }
    }
    // The effect block is loadBans itself. It is restarted whenever the remembered lambda's
    // identity changes.
    LaunchedEffect(Unit, loadBans)

    // On the very first frame, loading is still false and the list is empty, so the empty message
    // can appear until the effect sets loading to true.
    if (banList.value.isEmpty() && !loading.value) {
        AppText(
            appViewModel.pickByLanguage("Никто не заблокирован", "Nobody is banned", "Niemand ist gesperrt"),
            style = AppTypography.bodyMedium
        )
    }
    banList.value.forEach { ban ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppAvatar(MediaUrlResolver.resolveMediaUrl(ban.avatarUri), ban.displayName, 34.dp)
            Column(modifier = Modifier.weight(1f)) {
                AppText(ban.displayName, style = AppTypography.labelLarge, maxLines = 1)
                if (ban.reason.isNotBlank()) {
                    AppText(ban.reason, style = AppTypography.bodySmall, maxLines = 2)
                }
            }
            val unban = appViewModel.pickByLanguage("Разблокировать", "Unban", "Entsperren")
            // Keying on ban gives each row its own handler. Launching in the composable's scope
            // means the unban work is cancelled if this editor leaves the composition.
            val onUnban = remember(scope, api, chat, ban, main, appViewModel) {
                {
                    scope.launch { UnbanMemberAction(api, chat, ban, banList, loading, main, appViewModel).runSuspend(this) }
                }
            }
            AppButton(unban, role = DisplayRole.Secondary, height = 30.dp, compact = true, onClick = { onUnban() })
        }
    }
}

private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

// Loads the community's bans into [bans]; [loading] is set while the request runs.
internal suspend fun fetchMembers(
    api: PickleApi,
    chat: CommunityChatViewModel,
    bans: MutableState<List<CommunityBan>>,
    loading: MutableState<Boolean>,
) {
    loading.value = true
    // Any exception thrown by the request or requireData is swallowed, leaving the previously
    // shown bans unchanged.
    runCatching { api.communityBans(chat.communityId).requireData() }.onSuccess { bans.value = it }
    // Reached after both success and failure, because runCatching does not rethrow. The loading
    // state therefore never stays true once the request finishes.
    loading.value = false
}
