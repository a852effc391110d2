/*
 * Draws the community views around the chat: a dialog to create a community, the header line above
 * an open community's chat, and a dialog listing its members. Clicks launch coroutines on the
 * composition's scope and hand the network work to task, action and command objects. Those objects
 * receive the state holders or callbacks they need to update. Afterwards the views refresh through
 * CommunityChatViewModel and controller.chat. All dialog state is remembered locally, so it lasts
 * only while the dialog is shown.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.belvalor.desktop.app.chat.ChatType
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppAvatar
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
import com.belvalor.shared.data.network.CommunityMember
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.launch

/** Name, description and address of a new community; creating it opens its chat. */
@Composable
internal fun CreateCommunityDialog(controller: AppController, onClose: () -> Unit) {
    val app = controller.container
    val scope = rememberCoroutineScope()
    // These are kept as MutableState objects rather than delegated vars because
    // CreateCommunityTask receives the holders themselves, including error and creating, which it
    // can write.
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
            // Creating is set before the launch, which disables Create at once, so a second click
            // cannot start another request. The old error is cleared so it does not stay visible
            // during the retry. Only the name must be non-blank; the description and username may
            // be empty.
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
    // Without a loaded community the header draws nothing, and no state below is remembered.
    val community = chat.community ?: return
    val scope = rememberCoroutineScope()
    var dialog by remember { mutableStateOf<String?>(null) }
    // After a join or join request, this stores the returned community, reloads the chat, and
    // refreshes both the chat list and the community list. It goes to the request and join
    // actions, but not to withdrawing a request.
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
        // The branches are checked in order: joined first, then a pending request, then private,
        // and otherwise the open Join. A private community where a request is already pending
        // therefore shows Withdraw, not Ask to join.
        when {
            // Leave calls chat.leave directly, with no coroutine launched here.
            community.joined -> AppTextButton(app.pickByLanguage("Покинуть", "Leave", "Verlassen"), chat::leave)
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
        // Each chip sets viewMode directly, and a chip shows as selected when its mode equals the
        // current viewMode.
        FilterChip(app.pickByLanguage("Чат", "Chat", "Chat"), chat.viewMode == ChatType.Chat) { chat.viewMode = ChatType.Chat }
        FilterChip(app.pickByLanguage("Канал", "Channel", "Kanal"), chat.viewMode == ChatType.Channel) { chat.viewMode = ChatType.Channel }
        FilterChip(app.pickByLanguage("События", "Events", "Events"), chat.viewMode == ChatType.Events) { chat.viewMode = ChatType.Events }
        if (community.joined) AppTextButton(app.pickByLanguage("Участники", "Members", "Mitglieder"), { dialog = "members" })
        // Manage appears for a community managed by the user, or when the chat grants any single
        // key in MANAGE_KEYS. For example, having only view_reports is enough.
        if (community.managedByMe || MANAGE_KEYS.any(chat::hasPermission)) {
            AppTextButton(app.pickByLanguage("Управление", "Manage", "Verwalten"), { dialog = "manage" })
        }
    }
    // The dialog string selects at most one of the two dialogs, and closing either one resets it
    // to null.
    if (dialog == "members") CommunityMembersDialog(chat, controller) { dialog = null }
    if (dialog == "manage") CommunityManageDialog(chat, controller) { dialog = null }
}

/**
 * Holding any one of these permission keys is enough to show the Manage button. The mute_members,
 * kick_members and add_members keys are not in this list.
 */
private val MANAGE_KEYS = listOf(
    "edit_profile", "create_invites", "manage_invites", "manage_requests", "manage_roles", "manage_topics", "ban_members",
    "manage_automod", "view_reports",
)

/** The members, with mute, kick, ban and admin rights for those who may give them. */
@Composable
internal fun CommunityMembersDialog(chat: CommunityChatViewModel, controller: AppController, onClose: () -> Unit) {
    val app = controller.container
    val api = app.apiClient.api
    val scope = rememberCoroutineScope()
    // The list starts empty and is filled by load, so the dialog opens showing no members until
    // the first request returns.
    val members = remember { mutableStateOf<List<CommunityMember>>(emptyList()) }
    val reason = remember { mutableStateOf("") }
    val added = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Any failure, from the request or from requireData, is swallowed, and the previous list stays
    // as it was.
    val load: suspend () -> Unit = { runCatching { api.communityMembers(chat.communityId).requireData() }.onSuccess { members.value = it } }
    // Runs one member command, shows a toast in the user's language if it fails, and then reloads
    // the list either way, so the rows follow the server.
    val run = { command: SuspendingCommand ->
        scope.launch {
            runCatching { command.runSuspend() }.onFailure { controller.showToast(it.userFacingMessage(app.language)) }
            load()
        }
    }
    // The effect is keyed on the community and on the added set. When FriendListItem changes
    // added, the member list reloads.
    LaunchedEffect(chat.communityId, added.value) { load() }
    PkDialog(onClose, width = 620.dp) {
        AppText(app.pickByLanguage("Участники", "Members", "Mitglieder"), AppTypography.headlineMedium)
        // BanMemberAction receives the reason's state holder, not a copy of its text.
        AppTextField(reason.value, { reason.value = it }, app.pickByLanguage("Причина бана", "Ban reason", "Sperrgrund"), Modifier.fillMaxWidth())
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            members.value.forEach { member ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    AppAvatar(DefaultArtCache.resolveUrl(member.avatarUri, member.avatarId), member.displayName, 30.dp)
                    Column(Modifier.weight(1f)) {
                        AppText(member.displayName, AppTypography.labelLarge, maxLines = 1)
                        // The role is followed by " · muted" whenever mutedUntil is set, as in
                        // "admin · muted".
                        AppText(member.role + (member.mutedUntil?.let { " · " + app.pickByLanguage("в муте", "muted", "stumm") }.orEmpty()), AppTypography.bodySmall)
                    }
                    // The owner row and the user's own row never get action buttons.
                    if (member.role != "owner" && member.userId != controller.user.userId) {
                        if (chat.hasPermission("mute_members")) {
                            // Mute and unmute alternate according to mutedUntil, so each row shows
                            // only one of the two.
                            if (member.mutedUntil == null) {
                                AppTextButton(app.pickByLanguage("Мут 1 ч", "Mute 1 h", "1 Std. stumm"), { run(MuteMemberAction(api, chat, member, 60)) }, compact = true)
                            } else {
                                AppTextButton(app.pickByLanguage("Снять мут", "Unmute", "Entstummen"), { run(UnmuteMemberAction(api, chat, member)) }, compact = true)
                            }
                        }
                        if (chat.hasPermission("kick_members")) {
                            AppTextButton(app.pickByLanguage("Исключить", "Kick", "Entfernen"), { run(KickMemberAction(api, chat, member)) }, compact = true)
                        }
                        if (chat.hasPermission("ban_members")) {
                            AppTextButton(app.pickByLanguage("Бан", "Ban", "Sperren"), { run(BanMemberAction(api, chat, member, reason)) }, compact = true)
                        }
                        // Only the owner sees this button. For a current admin, toMember is true
                        // and the button removes the admin role; for anyone else it makes them
                        // admin.
                        if (chat.community?.ownedByMe == true) {
                            val toMember = member.role == "admin"
                            AppTextButton(
                                if (toMember) app.pickByLanguage("Снять админа", "Remove admin", "Admin entziehen") else app.pickByLanguage("Сделать админом", "Make admin", "Zum Admin machen"),
                                { run(SetMemberRoleAction(api, chat, member, toMember)) },
                                compact = true,
                            )
                        }
                    }
                }
            }
        }
        if (chat.hasPermission("add_members")) {
            AppText(app.pickByLanguage("Добавить друзей", "Add friends", "Freunde hinzufügen"), AppTypography.labelLarge)
            // Friends already in the list are left out by userId. Before the first load finishes,
            // members is empty, so every friend appears.
            val friends = controller.chat.friends.filter { friend -> members.value.none { it.userId == friend.userId } }
            val rows = FriendListItem(friends, app, scope, chat, controller, added)
            // The LazyColumn is capped at 160 dp high. Each index is drawn by FriendListItem,
            // which already holds the same filtered friends list.
            LazyColumn(Modifier.heightIn(max = 160.dp)) { items(friends.size) { rows.renderItem(this, it) } }
        }
        AppButton(app.pickByLanguage("Закрыть", "Close", "Schließen"), onClose, role = DisplayRole.Secondary)
    }
}
