/*
 * Holds the Compose-observable state of a servers screen and fills it through coroutines launched
 * on the given scope. refreshAll loads the merged server list and the friends' playing data.
 * selectServer loads details for one entry and uses a selection counter to drop responses that
 * arrive after a newer selection. addServer registers the join with the backend and then tries a
 * configured launcher or the game via the injected callbacks. If neither opens, it leaves the
 * address in serverAddress, and openPendingServer can retry from statusText.
 */
package com.belvalor.desktop.app.servers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.shared.data.network.GlobalServerDto
import com.belvalor.shared.data.network.GlobalServerPlayerDto
import com.belvalor.shared.data.network.MinecraftWorldDetailsDto
import com.belvalor.shared.data.network.PlayingWorldDto
import com.belvalor.shared.data.network.SetHostWorldAlertRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onServerReady and canOpenGame default to MinecraftLocator calls but can be passed in to replace
 * the game interaction; onServerReady returns whether opening worked.
 */
class ServersViewModel(
    private val app: AppController,
    private val scope: CoroutineScope,
    private val onServerReady: (address: String) -> Boolean = { address ->
        com.belvalor.desktop.media.MinecraftLocator.openUri(address)
    },
    private val canOpenGame: () -> Boolean = {
        com.belvalor.desktop.media.MinecraftLocator.isInstalled()
    },
) {
    private val localizer get() = app.container
    private val api get() = localizer.apiClient.api
    private val userId get() = app.user.userId

    var servers by mutableStateOf<List<ServerEntry>>(emptyList()); private set
    // Recomputed on every read from servers and form, so it never holds a stale filtered copy.
    val visibleServers: List<ServerEntry> get() = ServerList.applyFilter(servers, form)
    // Starts true and is cleared only by refreshAll's first coroutine, on success or failure
    // alike.
    var loading by mutableStateOf(true); private set
    var errorText by mutableStateOf<String?>(null); private set

    var form by mutableStateOf(ServerFilter())
    var avatarUrl by mutableStateOf<String?>(null); private set
    var pendingAddress by mutableStateOf<String?>(null)
    var serverAddress by mutableStateOf<String?>(null)
    var statusText by mutableStateOf<String?>(null); private set

    fun findOwnServer(): ServerEntry? = servers.firstOrNull { it.hostUserId == userId }

    // Does nothing when the user hosts no listed server; otherwise it resets the filter to its
    // defaults and marks the own entry as pending.
    fun clearOwnServer() {
        val entry = findOwnServer() ?: return
        form = ServerFilter()
        pendingAddress = entry.key
    }

    var screen by mutableStateOf(ContentKind.Servers)
    var playingWorlds by mutableStateOf<List<PlayingWorldDto>>(emptyList()); private set
    var friendWorld by mutableStateOf<PlayingWorldDto?>(null); private set
    var joinMessage by mutableStateOf<String?>(null); private set
    var worldDetails by mutableStateOf<MinecraftWorldDetailsDto?>(null); private set
    var serverPlayers by mutableStateOf<List<GlobalServerPlayerDto>>(emptyList()); private set
    var hostAlertOn by mutableStateOf(false); private set
    var lastRefresh by mutableStateOf<Long?>(null)
    var focusedItemId by mutableStateOf<Long?>(null)

    fun focusItem(id: Long) { focusedItemId = id }

    // Falls back to the first visible entry when pendingAddress is null or matches no visible
    // entry.
    fun findSelectedServer(): ServerEntry? =
        visibleServers.firstOrNull { it.key == pendingAddress } ?: visibleServers.firstOrNull()

    fun refreshAll() {
        scope.launch {
            // Each request is caught separately, so one failing does not lose the other. The list
            // is rebuilt if either succeeds, with the failed side treated as empty. For example,
            // if worlds fail and globals succeed, the entries come from globals alone.
            val server = runCatching { api.minecraftWorlds().requireData() }
            val global = runCatching { api.globalServers().requireData() }
            if (server.isSuccess || global.isSuccess) {
                servers = ServerList.buildEntries(server.getOrElse { emptyList() }, global.getOrElse { emptyList() }, userId)
            }
            // An error appears only while the list is still empty, and the worlds error is
            // preferred over the global one.
            errorText = if (servers.isEmpty()) (server.exceptionOrNull() ?: global.exceptionOrNull())?.userFacingMessage(localizer.language) else null
            loading = false
        }
        scope.launch {
            // On failure, the previous playingWorlds value is kept.
            runCatching { api.friendsPlaying().requireData() }.onSuccess { playingWorlds = it }
        }
        scope.launch {
            // A missing body counts as success and sets friendWorld to null.
            runCatching { api.userPlaying(userId).body()?.data }.onSuccess { friendWorld = it }
        }
    }

    // Incremented by each selectServer call; async callbacks write only if their captured id still
    // equals it.
    private var selectionId = 0

    fun selectServer(entry: ServerEntry?) {
        // Example: selecting A gives id 1, then selecting B gives id 2. When A's details arrive, 1
        // != 2, so they are discarded.
        val id = ++selectionId
        // Cleared synchronously so the previous entry's details are never shown for the new one.
        worldDetails = null; serverPlayers = emptyList(); hostAlertOn = false; avatarUrl = null
        if (entry != null) scope.launch {
            runCatching { api.profile(entry.hostUserId).requireData() }
                .onSuccess { if (id == selectionId) avatarUrl = DefaultArtCache.resolveUrl(it.avatarUri, it.avatarId) }
        }
        when (entry) {
            is ServerEntry.Local -> scope.launch {
                runCatching { api.minecraftWorldDetails(entry.world.id).requireData() }
                    .onSuccess { if (id == selectionId) { worldDetails = it; hostAlertOn = it.hostAlertOn } }
            }
            is ServerEntry.Global -> {
                scope.launch {
                    runCatching { api.globalServerPlayers(entry.server.id).requireData() }
                        .onSuccess { if (id == selectionId) serverPlayers = it }
                }
                // Skipped for the user's own server, so hostAlertOn stays false there.
                if (entry.hostUserId != userId) scope.launch {
                    runCatching { api.worldAlerts().requireData() }
                        .onSuccess { if (id == selectionId) hostAlertOn = it.any { alert -> alert.kind == "host" && alert.hostUserId == entry.hostUserId } }
                }
            }
            null -> Unit
        }
    }

    fun addServer(server: GlobalServerDto) {
        // A blank address falls back to host and port, e.g. host "h" and port 25565 give
        // "h:25565".
        val address = server.address.ifBlank { "${server.host}:${server.port}" }
        // The join request runs independently; its outcome does not gate opening the launcher or
        // game below.
        scope.launch { runCatching { api.joinGlobalServer(server.id).requireData() }.onSuccess { joinMessage = server.id }.onFailure { app.showToast(it.userFacingMessage(localizer.language)) } }

        // A non-blank configured launcher takes precedence and returns early without touching
        // statusText or serverAddress.
        val launcher = localizer.settingsStore.settings.minecraftLauncher?.takeIf { it.isNotBlank() }
        if (launcher != null) {
            if (com.belvalor.desktop.media.MinecraftLocator.openTarget(launcher)) app.showToast(localizer.pickByLanguage("В игре добавь сервер $address", "In the game, add the server $address", "Füge im Spiel den Server $address hinzu"))
            else app.showToast(localizer.pickByLanguage("Не получилось открыть программу из настроек: $launcher", "Could not open the program from settings: $launcher", "Programm aus den Einstellungen ließ sich nicht öffnen: $launcher"))
            return
        }

        val reference = ServerList.buildServerUrl(server.name, address)
        // The reference is kept only for a valid address. statusText stores it even when opening
        // fails, so openPendingServer can retry.
        val validReference = reference.takeIf { ServerList.isValidAddress(address) }
        statusText = validReference
        // Short-circuits: onServerReady runs only for a valid reference with the game available.
        // Any failure falls through to exposing the raw address.
        if (validReference != null && canOpenGame() && onServerReady(validReference)) {
            app.showToast(localizer.pickByLanguage("Сервер добавлен в Minecraft: открой вкладку «Серверы» в игре", "The server is in Minecraft now: open the Servers tab in the game", "Der Server ist jetzt in Minecraft: öffne im Spiel den Tab Server"))
            return
        }
        serverAddress = address
    }

    // Clears serverAddress before retrying and ignores onServerReady's result.
    fun openPendingServer() { val address = statusText ?: return; serverAddress = null; onServerReady(address) }
    // joinMessage is cleared immediately, and a failed leave request is silently swallowed.
    fun leaveServer(server: GlobalServerDto) { joinMessage = null; scope.launch { runCatching { api.leaveGlobalServer(server.id).requireSuccess() } } }

    fun setHostAlert(address: String, enabled: Boolean) {
        // Optimistic update: reverts to the prior value on failure, and on success adopts the
        // enabled flag the server returns.
        val previous = hostAlertOn
        hostAlertOn = enabled
        scope.launch {
            runCatching { api.setHostWorldAlert(address, SetHostWorldAlertRequest(enabled)).requireData() }
                .onSuccess { hostAlertOn = it.enabled }
                .onFailure { hostAlertOn = previous; app.showToast(it.userFacingMessage(localizer.language)) }
        }
    }

    fun deleteServer(server: GlobalServerDto) {
        scope.launch {
            runCatching { api.deleteGlobalServer(server.id).requireSuccess() }
                .onSuccess {
                    // The local list changes only after the backend confirms the deletion.
                    servers = servers.filterNot { it.key == "global:${server.id}" }
                    pendingAddress = null
                    app.showToast(localizer.pickByLanguage("Сервер удалён", "Server removed", "Server entfernt"))
                }
                .onFailure { app.showToast(it.userFacingMessage(localizer.language)) }
        }
    }

    fun addServerLocally(server: GlobalServerDto) {
        val entry = ServerEntry.Global(server)
        // Puts the entry first and drops any existing entry with the same key, so a re-added
        // server is not duplicated.
        servers = (listOf(entry) + servers.filterNot { it.key == entry.key })
        pendingAddress = entry.key
    }
}
