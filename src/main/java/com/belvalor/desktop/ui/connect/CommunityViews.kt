package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.ChatType
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.PkDialog
import com.belvalor.desktop.ui.servers.FilterChip
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.Community
import kotlinx.coroutines.launch

/** Name, description and address of a new community; creating it opens its chat. */
@Composable
internal fun CreateCommunityDialog(controller: AppController, onClose: () -> Unit) {
    val app = controller.container
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val creating = remember { mutableStateOf(false) }
    PkDialog(onClose) {
        AppText(app.pickByLanguage("Новое сообщество", "New community", "Neue Community"), AppTypography.headlineMedium)
        AppTextField(name.value, { name.value = it }, app.pickByLanguage("Название", "Name", "Name"), Modifier.fillMaxWidth())
        AppTextField(description.value, { description.value = it }, app.pickByLanguage("Описание", "Description", "Beschreibung"), Modifier.fillMaxWidth())
        AppTextField(address.value, { address.value = it }, app.pickByLanguage("Юзернейм", "Username", "Benutzername"), Modifier.fillMaxWidth())
        error.value?.let { AppText(it, AppTypography.bodyMedium, color = AppColors.lightRed) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppButton(app.pickByLanguage("Создать", "Create", "Erstellen"), {
                creating.value = true
                error.value = null
                scope.launch { CreateCommunityTask(app, name, description, address, controller, onClose, error, creating).runWithScope(this) }
            }, enabled = name.value.isNotBlank() && !creating.value)
            AppButton(app.pickByLanguage("Закрыть", "Close", "Schließen"), onClose, role = DisplayRole.Secondary)
        }
    }
}

/** The open community's line above its chat: members, joining, the chat/channel/events switch. */
@Composable
internal fun CommunityHeader(chat: CommunityChatViewModel, controller: AppController) {
    val app = controller.container
    val api = app.apiClient.api
    val community = chat.community ?: return
    val scope = rememberCoroutineScope()
    val onJoined = { value: Community ->
        chat.updateCommunity(value)
        chat.reload()
        controller.chat.refresh()
        controller.chat.loadCommunities()
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        AppText(
            app.pickByLanguage("Участников: ", "Members: ", "Mitglieder: ") + community.memberCount,
            AppTypography.bodySmall,
            color = AppColors.successGreen,
        )
        when {
            community.joined -> Unit
            community.pendingRequest -> AppTextButton(app.pickByLanguage("Отозвать заявку", "Withdraw the request", "Anfrage zurückziehen"), {
                scope.launch { CancelJoinRequestAction(api, community, chat, controller, app).execute(this) }
            })
            community.isPrivate -> AppButton(app.pickByLanguage("Подать заявку", "Ask to join", "Beitritt anfragen"), {
                scope.launch { RequestCommunityJoinAction(onJoined, api, community, controller, app).execute(this) }
            }, compact = true)
            else -> AppButton(app.pickByLanguage("Вступить", "Join", "Beitreten"), {
                scope.launch { JoinCommunityAction(onJoined, api, community, controller, app).execute(this) }
            }, compact = true)
        }
        FilterChip(app.pickByLanguage("Чат", "Chat", "Chat"), chat.viewMode == ChatType.Chat) { chat.viewMode = ChatType.Chat }
    }
}
