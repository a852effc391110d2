/*
 * Draws the servers page from the shared AppController. The servers view model
 * (controller.servers) holds the filter form, the server lists and the selection. The session
 * manager holds the open world and any pending password request. The container supplies the API
 * client, the language and the per-language text picker. ServersScreen uses vm.screen to choose
 * between the server list and a content hub. The server list rewrites vm.form on each chip or
 * keystroke, and selection goes from a row click into the view model, then back through
 * findSelectedServer into ServerDetail. The content hub keeps its items, version filter and
 * selection in Compose state keyed by the content kind, and patches its list when the detail pane
 * reports an update or a deletion.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.servers.Categories
import com.belvalor.desktop.app.servers.ContentKind
import com.belvalor.desktop.app.servers.LanPasswordAsk
import com.belvalor.desktop.app.servers.ServerEntry
import com.belvalor.desktop.app.servers.ServerList
import com.belvalor.desktop.app.servers.ServerTags
import com.belvalor.desktop.app.servers.SortMode
import com.belvalor.desktop.ui.common.ErrorCard
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.AppToggle
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.PkDialog
import com.belvalor.desktop.ui.components.SectionTitle
import com.belvalor.desktop.ui.components.StatLine
import com.belvalor.desktop.ui.components.paneBackground
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.ContentItemDto
import com.belvalor.shared.data.network.OpenMinecraftWorldRequest
import com.belvalor.shared.data.network.SaveContentRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The servers page: section chips over the server list or the content hub, the session card and the password prompt. */
@Composable
fun ServersScreen(controller: AppController) {
    val vm = controller.servers
    val app = controller.container
    // Keyed by the view model, so the refresh runs once when the screen enters composition and
    // again only if controller.servers becomes a different object, not on every recomposition.
    LaunchedEffect(vm) { vm.refreshAll() }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val kinds = ContentKind.entries
        // One chip per ContentKind entry; the LazyRow below asks it to render each index in
        // entries order.
        val sections = SectionListItem(kinds, app, vm)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(kinds.size) { sections.renderItem(this, it) } }
        SessionCard(controller)
        // Servers is the only kind that shows the server list; every other kind opens the content
        // hub for that kind.
        if (vm.screen == ContentKind.Servers) ServerListPane(controller) else ContentHubPane(controller, vm.screen)
    }
    // Drawn after the Column rather than inside it, so the password dialog appears whenever the
    // session manager holds a join state, whatever section is showing; clearing that state removes
    // it.
    controller.sessionManager.joinState?.let { PasswordPrompt(controller, it) }
}

@Composable
private fun SessionCard(controller: AppController) {
    val session = controller.sessionManager
    // Nothing is drawn without an active session.
    val active = session.activeSession ?: return
    val app = controller.container
    // Holds a snapshot of session.getDiagnostics() taken when the button is pressed; it is not
    // refreshed while shown.
    var diagnostics by remember { mutableStateOf<String?>(null) }
    var inviting by remember { mutableStateOf(false) }
    // The invite dialog is composed outside the card, and its close callback resets the flag.
    if (inviting) WorldInviteDialog(active.roomId, active.worldName, controller) { inviting = false }
    Column(Modifier.fillMaxWidth().paneBackground().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AppText(active.worldName, AppTypography.titleMedium)
        val status = active.status
        AppText(
            when {
                !status.connected -> app.pickByLanguage("Подключение…", "Connecting…", "Verbinde…")
                active.host && !status.worldFound -> app.pickByLanguage("Мир не найден в Minecraft", "World not found in Minecraft", "Welt in Minecraft nicht gefunden")
                else -> app.pickByLanguage("Туннель работает", "Relay is running", "Relay läuft")
            },
            AppTypography.bodyMedium,
        )
        StatLine(app.pickByLanguage("Игроки", "Guests", "Gäste"), status.guests.toString())
        // Both packet counts share one line, e.g. 120 sent and 80 received reads ↑120 ↓80.
        StatLine(app.pickByLanguage("Пакеты", "Packets", "Pakete"), "↑${status.packetsUp} ↓${status.packetsDown}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppButton(app.pickByLanguage("Открыть игру", "Open game", "Spiel öffnen"), session::openGame)
            AppButton(app.pickByLanguage("Закрыть", "Close", "Schließen"), session::closeWorld, role = DisplayRole.Secondary)
            // Only the host gets the invite button.
            if (active.host) AppButton(app.pickByLanguage("Позвать друзей", "Invite friends", "Freunde einladen"), { inviting = true }, role = DisplayRole.Secondary)
            // Toggles the text: with nothing shown it fetches and shows the diagnostics, and with
            // text shown it clears it.
            AppButton(app.pickByLanguage("Диагностика", "Diagnostics", "Diagnose"), { diagnostics = if (diagnostics == null) session.getDiagnostics() else null }, role = DisplayRole.Secondary)
        }
        diagnostics?.let { AppText(it, AppTypography.bodySmall) }
    }
}

@Composable
private fun ServerListPane(controller: AppController) {
    val vm = controller.servers
    val app = controller.container
    // The error card's retry calls refreshAll, the same load the screen runs on entry.
    vm.errorText?.let { ErrorCard(it, controller, vm::refreshAll) }
    // The filter bar: search, sort, source and version.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each change copies the whole form with the new query; the chips do the same for their
        // own field, so vm.form is replaced and never mutated.
        AppTextField(vm.form.query, { vm.form = vm.form.copy(query = it) }, modifier = Modifier.weight(1f), placeholder = app.pickByLanguage("Поиск", "Search", "Suche"))
        // Sort chips only set a mode and cannot be switched off by a second click.
        FilterChip(app.pickByLanguage("Новые", "New", "Neu"), vm.form.sort == SortMode.New) { vm.form = vm.form.copy(sort = SortMode.New) }
        FilterChip(app.pickByLanguage("Игроки", "Players", "Spieler"), vm.form.sort == SortMode.Players) { vm.form = vm.form.copy(sort = SortMode.Players) }
        // Source chips toggle: clicking the chosen type clears it to an empty string, e.g. type
        // local plus a click on Worlds leaves the type empty.
        listOf("local" to app.pickByLanguage("Миры", "Worlds", "Welten"), "global" to app.pickByLanguage("Сервера", "Servers", "Server")).forEach { (type, label) ->
            FilterChip(label, vm.form.type == type) { vm.form = vm.form.copy(type = if (vm.form.type == type) "" else type) }
        }
    }
    // Version chips come from the loaded servers, so the row stays hidden until some exist. A chip
    // works like the source chips: a second click clears the version to an empty string.
    val versions = ServerList.distinctVersions(vm.servers)
    if (versions.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(versions.size) { index ->
            val version = versions[index]
            FilterChip(version, vm.form.version == version) { vm.form = vm.form.copy(version = if (vm.form.version == version) "" else version) }
        }
    }
    // Friends' worlds get their own horizontal row, shown only when that list is non-empty.
    if (vm.playingWorlds.isNotEmpty()) {
        SectionTitle(app.pickByLanguage("Друзья играют", "Friends playing", "Freunde spielen"))
        val worlds = WorldListItemContent(vm.playingWorlds, controller, vm)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(vm.playingWorlds.size) { worlds.renderWorld(this, it) } }
    }
    // Shown only while the view model holds a server address, which is printed into the warning
    // text.
    vm.serverAddress?.let {
        AppText(app.pickByLanguage("Добавь сервер в игре вручную: $it", "Add the server in the game by hand: $it", "Füge den Server im Spiel von Hand hinzu: $it"), AppTypography.bodyMedium, color = AppColors.warningAmber)
    }
    var publishing by remember { mutableStateOf(false) }
    var alerts by remember { mutableStateOf(false) }
    // Passing null publishes a new server; ServerDetail passes an existing one to edit it.
    if (publishing) PublishServerDialog(null, controller) { publishing = false }
    if (alerts) WorldAlertsDialog(vm, controller) { alerts = false }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppButton(app.pickByLanguage("Опубликовать сервер", "Publish a server", "Server veröffentlichen"), { publishing = true }, role = DisplayRole.Secondary)
        AppButton(app.pickByLanguage("Уведомления о мирах", "World alerts", "Welt-Benachrichtigungen"), { alerts = true }, role = DisplayRole.Secondary)
    }
    OpenWorldForm(controller)
    // The selected entry is resolved from the view model on every recomposition; a row click only
    // sets vm.pendingAddress to the entry key.
    val selected = vm.findSelectedServer()
    // Keyed by the entry key, so selectServer runs only when the selection moves to another entry
    // or to none, not when the same entry is re-read with new data.
    LaunchedEffect(selected?.key) { vm.selectServer(selected) }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        val visible = vm.visibleServers
        val rows = ServerRowContent(visible, selected, vm, controller)
        LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The empty message waits until loading ends, so an empty list in the middle of a load
            // shows nothing.
            if (visible.isEmpty() && !vm.loading) item { AppText(app.pickByLanguage("Ничего не найдено", "Nothing found", "Nichts gefunden"), AppTypography.bodyMedium) }
            // Rows are keyed by entry key, and Compose lazy lists need these keys to be unique
            // within visible.
            items(visible.size, key = { visible[it].key }) { rows.renderRow(this, it) }
        }
        // The detail pane takes half the width only when something is selected; otherwise the list
        // fills the row.
        selected?.let { ServerDetail(controller, it, Modifier.weight(1f).fillMaxHeight()) }
    }
}

/** One row of the server list; clicking it selects the entry by its key. */
@Composable
fun ServerRow(entry: ServerEntry, selected: Boolean, viewModel: com.belvalor.desktop.app.servers.ServersViewModel, controller: AppController) {
    // A click stores the entry key as the pending address; the highlight comes only from the
    // selected flag the caller passes in.
    Column(
        Modifier.fillMaxWidth()
            .background(if (selected) AppColors.whiteOverlay15 else AppColors.whiteOverlay8, AppAssets.cutSmall)
            .clickable { viewModel.pendingAddress = entry.key }
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        AppText(entry.name, AppTypography.bodyLarge, color = if (selected) AppColors.warningAmber else AppColors.paleMint, maxLines = 1)
        // The maximum is added only when positive, e.g. 3 players of 20 reads 3/20, and 3 players
        // with no limit reads 3. The theme is localized to the app language.
        AppText(
            "${entry.hostName} · ${ServerList.editionLabel(entry.edition)} ${entry.version} · ${entry.playerCount}" +
                (if (entry.maxPlayers > 0) "/${entry.maxPlayers}" else "") + " · " + ServerTags.localize(entry.theme, controller.container.language),
            AppTypography.bodySmall,
            maxLines = 1,
        )
    }
}

@Composable
private fun ServerDetail(controller: AppController, entry: ServerEntry, modifier: Modifier) {
    val vm = controller.servers
    val app = controller.container
    // Ownership compares the host user id with the signed-in user. It hides the host alert and
    // Join, and shows Edit and Delete.
    val own = entry.hostUserId == controller.user.userId
    // Keyed by the entry key, so choosing another entry closes an open editor.
    var editing by remember(entry.key) { mutableStateOf(false) }
    // Only a Global entry carries a server that can be edited.
    if (editing && entry is ServerEntry.Global) PublishServerDialog(entry.server, controller) { editing = false }
    Column(modifier.paneBackground().padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AppText(entry.name, AppTypography.titleMedium)
        if (entry.description.isNotBlank()) AppText(entry.description, AppTypography.bodyMedium)
        StatLine(app.pickByLanguage("Хост", "Host", "Host"), entry.hostName)
        StatLine(app.pickByLanguage("Версия", "Version", "Version"), "${ServerList.editionLabel(entry.edition)} ${entry.version}")
        // A blank address falls back to host and port, e.g. host h with port 25565 shows h:25565;
        // Local entries show no address line.
        when (entry) {
            is ServerEntry.Global -> StatLine(app.pickByLanguage("Адрес", "Address", "Adresse"), entry.server.address.ifBlank { "${entry.server.host}:${entry.server.port}" })
            is ServerEntry.Local -> Unit
        }
        SectionTitle(app.pickByLanguage("Игроки", "Players", "Spieler"))
        // Global players come from vm.serverPlayers and Local players from vm.worldDetails, which
        // reads as an empty list while it is null.
        val players = when (entry) {
            is ServerEntry.Global -> vm.serverPlayers.map { it.displayName }
            is ServerEntry.Local -> vm.worldDetails?.players.orEmpty().map { it.displayName }
        }
        if (players.isEmpty()) AppText(app.pickByLanguage("Пока никого", "Nobody yet", "Noch niemand"), AppTypography.bodySmall)
        players.forEach { AppText(it, AppTypography.bodyMedium) }
        // A local world that has a community shows the community card, and the card also gets the
        // ownership flag.
        if (entry is ServerEntry.Local) entry.world.community?.let { WorldCommunityCard(controller, entry.world.id, it, own) }
        // The alert toggle appears only for other people's hosts and passes the host user id with
        // the new state.
        if (!own) AppToggle(
            vm.hostAlertOn,
            { vm.setHostAlert(entry.hostUserId, it) },
            label = { AppText(app.pickByLanguage("Сообщить, когда хост в сети", "Tell me when the host plays", "Melden, wenn der Host spielt"), AppTypography.bodyMedium) },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A Local entry can be joined only by someone other than its host.
            when (entry) {
                is ServerEntry.Local -> if (!own) AppButton(app.pickByLanguage("Войти", "Join", "Beitreten"), { controller.sessionManager.joinWorld(entry.world) })
                is ServerEntry.Global -> {
                    AppButton(app.pickByLanguage("Добавить", "Add", "Hinzufügen"), { vm.addServer(entry.server) })
                    // Leave appears only while vm.joinMessage equals this server's id.
                    if (vm.joinMessage == entry.server.id) AppButton(app.pickByLanguage("Выйти", "Leave", "Verlassen"), { vm.leaveServer(entry.server) }, role = DisplayRole.Secondary)
                    if (own) AppButton(app.pickByLanguage("Изменить", "Edit", "Bearbeiten"), { editing = true }, role = DisplayRole.Secondary)
                    if (own) AppButton(app.pickByLanguage("Удалить", "Delete", "Löschen"), { vm.deleteServer(entry.server) }, role = DisplayRole.Secondary)
                }
            }
        }
    }
}

/** Opens a world for friends: name, version and an optional password. */
@Composable
private fun OpenWorldForm(controller: AppController) {
    val session = controller.sessionManager
    // Hidden while a session is active; SessionCard shows that session instead.
    if (session.activeSession != null) return
    val app = controller.container
    var open by remember { mutableStateOf(false) }
    // The fields are remembered after this return, so closing the form drops them and reopening
    // starts from the defaults.
    if (!open) {
        AppButton(app.pickByLanguage("Открыть мир", "Open a world", "Welt öffnen"), { open = true }, role = DisplayRole.Secondary)
        return
    }
    var name by remember { mutableStateOf("") }
    var version by remember { mutableStateOf("Bedrock latest") }
    var java by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var status by remember { mutableStateOf<String?>(null) }
    var community by remember { mutableStateOf<WorldCommunityChoice?>(null) }
    Column(Modifier.fillMaxWidth().paneBackground().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AppTextField(name, { name = it }, label = app.pickByLanguage("Название", "Name", "Name"))
        AppTextField(version, { version = it }, label = app.pickByLanguage("Версия", "Version", "Version"))
        AppTextField(password, { password = it }, label = app.pickByLanguage("Пароль (необязательно)", "Password (optional)", "Passwort (optional)"), isPassword = true)
        AppToggle(java, { java = it }, label = { AppText("Java", AppTypography.bodyMedium) })
        WorldCommunityPicker(controller, community) { community = it }
        status?.let { AppText(it, AppTypography.bodySmall, color = AppColors.lightRed) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled for a blank name or while the session manager is busy.
            AppButton(
                app.pickByLanguage("Открыть", "Open", "Öffnen"),
                {
                    // Name and version are trimmed. The password is sent as typed, with empty
                    // meaning null. The toggle picks java or bedrock, and a community choice adds
                    // its community and topic ids. The callback gets null on success, which closes
                    // the form, or an error text, which stays shown in red.
                    session.openWorld(
                        OpenMinecraftWorldRequest(
                            name.trim(), version = version.trim(), edition = if (java) "java" else "bedrock", password = password.ifEmpty { null },
                            communityId = community?.community?.id, topicId = community?.topicId,
                        ),
                    ) { status = it; if (it == null) open = false }
                },
                enabled = name.isNotBlank() && !session.busy,
            )
            AppButton(app.pickByLanguage("Отмена", "Cancel", "Abbrechen"), { open = false }, role = DisplayRole.Secondary)
        }
    }
}

@Composable
internal fun PasswordPrompt(controller: AppController, ask: LanPasswordAsk) {
    val session = controller.sessionManager
    val app = controller.container
    // Keyed by the world id, so a prompt for a different world starts with an empty field.
    var password by remember(ask.world.id) { mutableStateOf("") }
    // Dismissing the dialog and pressing Cancel both clear the join state, which removes the
    // prompt.
    PkDialog(session::clearJoinState) {
        AppText(ask.world.name, AppTypography.titleMedium)
        // Enter submits through the same joinWorld call as the Join button, and ask.error is shown
        // on the field.
        AppTextField(password, { password = it }, label = app.pickByLanguage("Пароль", "Password", "Passwort"), isPassword = true, error = ask.error, onSubmit = { session.joinWorld(ask.world, password) })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Join needs a non-empty password and is disabled while the request is busy.
            AppButton(app.pickByLanguage("Войти", "Join", "Beitreten"), { session.joinWorld(ask.world, password) }, enabled = password.isNotEmpty() && !ask.busy)
            AppButton(app.pickByLanguage("Отмена", "Cancel", "Abbrechen"), session::clearJoinState, role = DisplayRole.Secondary)
        }
    }
}

/** The content hub for one kind: its list, filtered by version, and the selected item's detail. */
@Composable
private fun ContentHubPane(controller: AppController, kind: ContentKind) {
    val app = controller.container
    val api = app.apiClient.api
    val scope = rememberCoroutineScope()
    // Items, error, version and selection are keyed by kind, so switching section starts with an
    // empty list and no filter.
    var items by remember(kind) { mutableStateOf<List<ContentItemDto>>(emptyList()) }
    var error by remember(kind) { mutableStateOf<String?>(null) }
    var version by remember(kind) { mutableStateOf("") }
    val selectedId = remember(kind) { mutableStateOf<Long?>(null) }
    // Remembered without a key, so it outlives a kind change and the next load can still cancel
    // the running one.
    val loadJob = remember { mutableStateOf<Job?>(null) }
    // Each load cancels the previous one first, so a slow earlier reply can't overwrite a newer
    // list, and that cancellation is never shown as an error. A blank version is sent as null.
    val load: () -> Unit = {
        loadJob.value?.cancel()
        loadJob.value = scope.launch {
            runCatching { api.contentItems(kind.kind.orEmpty(), version = version.ifBlank { null }).requireData() }
                .onSuccess { items = it; error = null }
                .onFailure { if (it !is CancellationException) error = it.userFacingMessage(app.language) }
        }
    }
    // Reloads whenever kind or version changes, which includes every keystroke in the version
    // field; each run cancels the one before.
    LaunchedEffect(kind, version) { load() }
    // Retry reruns the same load.
    error?.let { ErrorCard(it, controller, load) }
    AppTextField(version, { version = it }, placeholder = app.pickByLanguage("Версия", "Version", "Version"))
    ContentPublishForm(controller, kind)
    // The selection is looked up by id, so it follows updated copies of the item and goes back to
    // none once the item leaves the list.
    val selected = items.firstOrNull { it.id == selectedId.value }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        val rows = ContentItemContent(items, selected, controller, selectedId)
        LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Keyed by item id, which must be unique within items.
            items(items.size, key = { items[it].id }) { rows.DtoItemContent(this, it) }
        }
        selected?.let { item ->
            ContentDetail(controller, item, Modifier.weight(1f).fillMaxHeight(), { updated -> items = items.map { if (it.id == updated.id) updated else it } }) {
                items = items.filterNot { it.id == item.id }
            }
        }
    }
}

/** A content row: title, category, version and rating; clicking selects it. */
@Composable
fun ItemActions(item: ContentItemDto, isSelected: Boolean, controller: AppController, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(if (isSelected) AppColors.whiteOverlay15 else AppColors.whiteOverlay8, AppAssets.cutSmall)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        AppText(item.title, AppTypography.bodyLarge, color = if (isSelected) AppColors.warningAmber else AppColors.paleMint, maxLines = 1)
        // The rating is rounded to one decimal, e.g. 4.26 with 8 votes shows 4.3 and (8).
        AppText(
            "${Categories.tagLabel(item.category, controller.container.language)} · ${item.version} · ★ ${"%.1f".format(item.rating)} (${item.ratingCount})",
            AppTypography.bodySmall,
            maxLines = 1,
        )
    }
}

@Composable
private fun ContentDetail(controller: AppController, item: ContentItemDto, modifier: Modifier, onUpdated: (ContentItemDto) -> Unit, onDeleted: () -> Unit) {
    val app = controller.container
    val api = app.apiClient.api
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // The rate and open actions receive this state along with onUpdated. The copy resets only when
    // another item id is chosen, not when the caller passes a newer copy of the same item.
    val state: MutableState<ContentItemDto> = remember(item.id) { mutableStateOf(item) }
    Column(modifier.paneBackground().padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AppText(state.value.title, AppTypography.titleMedium)
        AppText(state.value.description, AppTypography.bodyMedium)
        StatLine(app.pickByLanguage("Автор", "Author", "Autor"), state.value.getAuthorOrEmpty().displayName)
        StatLine(app.pickByLanguage("Оценка", "Rating", "Bewertung"), "%.1f (%d)".format(state.value.rating, state.value.ratingCount))
        StatLine(app.pickByLanguage("Переходы", "Clicks", "Klicks"), state.value.clicks.toString())
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            (1..5).forEach { rating ->
                FilterChip("★$rating", state.value.myRating == rating) {
                    scope.launch { RateContentAction(state, state.value, api, onUpdated, controller, app, rating)() }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppButton(app.pickByLanguage("Открыть", "Open", "Öffnen"), { scope.launch { OpenContentLinkAction(state, state.value, api, uriHandler, controller, app, onUpdated)() } })
            // Delete is offered only for the user's own items and is given onDeleted, which
            // removes the item from the hub list.
            if (state.value.isMine) AppButton(
                app.pickByLanguage("Удалить", "Delete", "Löschen"),
                { scope.launch { DeleteContentAction(state.value, api, onDeleted, controller, app)() } },
                role = DisplayRole.Secondary,
            )
        }
    }
}

/** Sends a new item of [kind] for review: title, category, version, description and link. */
@Composable
private fun ContentPublishForm(controller: AppController, kind: ContentKind) {
    val app = controller.container
    val scope = rememberCoroutineScope()
    // Keyed by kind, so switching section closes the form; the fields below are remembered after
    // the return, so reopening starts blank.
    var open by remember(kind) { mutableStateOf(false) }
    if (!open) {
        AppButton(app.pickByLanguage("Опубликовать", "Publish", "Veröffentlichen"), { open = true }, role = DisplayRole.Secondary)
        return
    }
    // Category choices depend on the kind. With no categories for the kind, the chip row is empty
    // and the category starts empty.
    val categories = Categories.tagsByKind[kind.kind].orEmpty()
    var title by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(categories.firstOrNull().orEmpty()) }
    // Starts at the first known version, so Categories.versions must not be empty, because first()
    // throws on an empty list.
    var version by remember { mutableStateOf(Categories.versions.first()) }
    var description by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().paneBackground().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AppTextField(title, { title = it }, label = app.pickByLanguage("Название", "Title", "Titel"))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(categories.size) { FilterChip(Categories.tagLabel(categories[it], app.language), category == categories[it]) { category = categories[it] } }
        }
        AppTextField(version, { version = it }, label = app.pickByLanguage("Версия", "Version", "Version"))
        AppTextField(description, { description = it }, label = app.pickByLanguage("Описание", "Description", "Beschreibung"))
        // The link is trimmed on every keystroke, so it never holds leading or trailing spaces.
        AppTextField(url, { url = it.trim() }, label = app.pickByLanguage("Ссылка", "Link", "Link"))
        if (error.value.isNotEmpty()) AppText(error.value, AppTypography.bodySmall, color = AppColors.lightRed)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppButton(
                app.pickByLanguage("Отправить", "Send", "Senden"),
                {
                    // Saving is set before the launch, so the button disables at once. Saving and
                    // the error state are passed to the coroutine together with a callback that
                    // closes the form.
                    saving.value = true
                    error.value = ""
                    // Title, version and description are trimmed here; the link was already
                    // trimmed as it was typed.
                    val request = SaveContentRequest(kind.kind.orEmpty(), title.trim(), category, version.trim(), description.trim(), url, null, emptyList())
                    scope.launch { PublishContentCoroutine(null, app.apiClient.api, request, controller, app, { open = false }, error, saving).runSuspend() }
                },
                enabled = title.isNotBlank() && url.isNotBlank() && !saving.value,
            )
            AppButton(app.pickByLanguage("Отмена", "Cancel", "Abbrechen"), { open = false }, role = DisplayRole.Secondary)
        }
    }
}
