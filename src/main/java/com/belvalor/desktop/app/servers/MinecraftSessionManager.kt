/*
 * Coordinates joining and opening Minecraft worlds through the backend API and a local relay
 * tunnel that carries the game traffic. joinWorld and openWorld call the API, then start either a
 * TunnelRelay for Java edition or a TunnelRelaySession for Bedrock through startLanHost or
 * startRelayHost, then launch the game and show a localized toast. At most one tunnel is held at a
 * time, because every start first calls stopTunnel, which closes the old tunnel and clears
 * activeSession. Tunnel callbacks come back through companion helpers that post to the Main
 * dispatcher and change the session only while it still belongs to the same room. The busy flag
 * stops a second join or open from starting while one is in flight.
 */
package com.belvalor.desktop.app.servers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.media.MinecraftLocator
import com.belvalor.shared.data.network.JoinMinecraftWorldRequest
import com.belvalor.shared.data.network.MinecraftWorldDto
import com.belvalor.shared.data.network.OpenMinecraftWorldRequest
import com.belvalor.shared.data.network.apiErrorCode
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.multiplayer.lan.wire.TunnelDiagnostics
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * launcherCheck receives the configured launcher path or null, plus a target URL, and reports
 * whether something was opened; as a var parameter the opener can be replaced.
 */
class MinecraftSessionManager(
    private val host: AppController,
    private val scope: CoroutineScope,
    private var launcherCheck: (String?, String) -> Boolean = MinecraftLocator::openTarget,
) {
    /**
     * Holds the current tunnel's room id, role, world name, edition flag and latest status, and is
     * null when no tunnel is open; status updates replace it through copy().
     */
    var activeSession by mutableStateOf<LanActive?>(null)
        internal set
    /**
     * Non-null while the password prompt for a world should be shown; its error and busy fields
     * reflect the last password attempt.
     */
    var joinState by mutableStateOf<LanPasswordAsk?>(null)
        private set
    /**
     * Guards joinWorld and openWorld: while true both return at once, and every path through their
     * coroutines sets it back to false.
     */
    var busy by mutableStateOf(false)
        private set
    var running by mutableStateOf(false)
    /**
     * The open relay, either a TunnelRelay or a TunnelRelaySession; only stopTunnel closes it.
     */
    private var tunnel: Closeable? = null
    /**
     * Given the configured Java launcher path or null, reports whether the Java launcher was
     * opened.
     */
    private var launcherOpener: (String?) -> Boolean = MinecraftLocator::launchGame

    internal val appState: AppViewModel get() = host.container
    /**
     * Local relay endpoint put into server URLs and toasts; its port matches the one named in the
     * Bedrock start-failure message.
     */
    private val relayHost get() = address

    /**
     * A blank setting counts as unset, so the launchers receive null and the failure toasts use
     * the not-configured wording instead of printing an empty path.
     */
    fun getMinecraftLauncherPath(): String? = appState.settingsStore.settings.minecraftLauncher
        ?.takeIf { it.isNotBlank() }
    fun getJavaLauncherPath(): String? = appState.settingsStore.settings.javaLauncher
        ?.takeIf { it.isNotBlank() }

    /**
     * Joins a world on the server, sending a password when retrying from the prompt. Java rooms
     * start a TunnelRelay and open the Java launcher; Bedrock rooms start a TunnelRelaySession
     * between the client and host IPv4 addresses on the room port and open the game. Password
     * errors open or refresh the prompt instead of showing a toast.
     */
    fun joinWorld(world: MinecraftWorldDto, password: String? = null) {
        if (busy) return
        busy = true
        // Only a prompt retry passes a password; clearing the old error and marking the prompt
        // busy lets it show progress. With no prompt open, copy on null leaves joinState null.
        if (password != null) joinState = joinState?.copy(error = null, busy = true)
        scope.launch {
            runCatching { appState.apiClient.api.joinMinecraftWorld(world.id, JoinMinecraftWorldRequest(password = password)).requireData() }
                .onSuccess { joined ->
                    joinState = null
                    val net = joined.network
                    // Either the room's edition or the listed world's edition being java is enough
                    // to take the Java path.
                    if (joined.room.edition == "java" || world.edition == "java") {
                        // The last octet of the client address becomes the relay index, so an
                        // address ending in .7 gives 7. A non-numeric octet gives 0, which
                        // startLanHost rejects because a joining client needs an index from 2 to
                        // 250.
                        val clientId = net.clientIpv4.substringAfterLast('.').toIntOrNull() ?: 0
                        if (startLanHost(joined.room.id, host = false, title = world.name, maxRounds = clientId)) {
                            openJavaLauncher()
                            host.showToast(
                                appState.pickByLanguage(
                                    "Туннель подключён. В Minecraft Java: Сетевая игра → мир внизу, в «Локальной сети»",
                                    "Relay connected. In Minecraft Java: Multiplayer → the world at the bottom, under LAN",
                                    "Relay verbunden. In Minecraft Java: Mehrspieler → die Welt unten, unter LAN",
                                ),
                            )
                        }
                        // This branch leaves the coroutine early, so it must clear busy itself;
                        // the reset at the end is skipped.
                        busy = false
                        return@launch
                    }
                    // Bedrock: start the relay, then point the game at it.
                    if (startRelayHost(
                            joined.room.id,
                            host = false,
                            title = world.name,
                            clientIp = net.clientIpv4,
                            hostIp = net.hostIpv4,
                            port = joined.room.port,
                        )
                    ) {
                        // Any port other than 7551 means the world is added to the game's server
                        // list through a URL pointing at the local relay; on 7551 the game is only
                        // opened and the player finds the world under LAN. openGame makes the same
                        // choice.
                        val needsAdded = joined.room.port != 7551
                        openLauncher(
                            if (needsAdded) ServerList.buildServerUrl(world.name, relayHost) else "minecraft://",
                        )
                        host.showToast(
                            if (needsAdded) {
                                appState.pickByLanguage(
                                    "Мир добавлен в Minecraft: вкладка «Серверы» → ${world.name}",
                                    "The world is in Minecraft: Servers tab → ${world.name}",
                                    "Die Welt ist in Minecraft: Tab Server → ${world.name}",
                                )
                            } else {
                                appState.pickByLanguage(
                                    "Туннель подключён. В Minecraft: Играть → Друзья → Локальная сеть",
                                    "Relay connected. In Minecraft: Play → Friends → LAN",
                                    "Relay verbunden. In Minecraft: Spielen → Freunde → LAN",
                                )
                            },
                        )
                    }
                }
                .onFailure { error ->
                    when (error.apiErrorCode()) {
                        "world_password_required" -> {
                            // The server wants a password, so the prompt opens with no error. busy
                            // is cleared here because return@launch skips the reset at the end.
                            joinState = LanPasswordAsk(world = world)
                            busy = false
                            return@launch
                        }

                        "world_password_locked", "world_password_invalid" -> {
                            // A wrong or locked password reopens the prompt with the server's
                            // message in the current language.
                            joinState = LanPasswordAsk(world = world, error = error.userFacingMessage(appState.language))
                            busy = false
                            return@launch
                        }
                    }
                    // Other errors go into the prompt when one is open, ending its busy state;
                    // with no prompt, copy on null keeps joinState null and the error becomes a
                    // toast instead.
                    joinState = joinState?.copy(error = error.userFacingMessage(appState.language), busy = false)
                    if (joinState == null) host.showToast(error.userFacingMessage(appState.language))
                }
            // Reached after the Bedrock join path and after failures other than the password
            // cases.
            busy = false
        }
    }

    fun clearJoinState() {
        joinState = null
    }

    /**
     * Opens a world on the server as its host and starts the matching tunnel. onStatus gets null
     * on success, or a localized message when the API call or the tunnel start fails. A room whose
     * tunnel could not start is closed again on the server, and any error from that close is
     * ignored.
     */
    fun openWorld(
        request: OpenMinecraftWorldRequest,
        onStatus: (String?) -> Unit,
    ) {
        if (busy) return
        busy = true
        scope.launch {
            runCatching { appState.apiClient.api.openMinecraftWorld(request).requireData() }
                .onSuccess { room ->
                    if (request.edition == "java") {
                        // A host takes no relay index, so 0 is passed and the range check in
                        // startLanHost does not apply.
                        if (startLanHost(room.id, host = true, title = room.name, maxRounds = 0)) {
                            openJavaLauncher()
                            host.servers.refreshAll()
                            host.showToast(
                                appState.pickByLanguage(
                                    "В Minecraft Java открой мир: Esc → «Открыть для сети»",
                                    "In Minecraft Java open the world: Esc → Open to LAN",
                                    "Öffne die Welt in Minecraft Java: Esc → Im LAN öffnen",
                                ),
                            )
                            onStatus(null)
                        } else {
                            runCatching { appState.apiClient.api.closeMinecraftWorld(room.id) }
                            onStatus(
                                appState.pickByLanguage(
                                    "Не получилось запустить туннель",
                                    "Could not start the relay",
                                    "Relay konnte nicht gestartet werden",
                                ),
                            )
                        }
                        busy = false
                        return@launch
                    }
                    // The Bedrock host uses the same fixed address for its own and the remote
                    // side, and opens the game without a server URL.
                    if (startRelayHost(room.id, host = true, title = room.name, clientIp = "10.66.0.1", hostIp = "10.66.0.1", port = room.port)) {
                        openLauncher("minecraft://")
                        host.servers.refreshAll()
                        onStatus(null)
                    } else {
                        runCatching { appState.apiClient.api.closeMinecraftWorld(room.id) }
                        onStatus(
                            appState.pickByLanguage(
                                "Не получилось запустить туннель",
                                "Could not start the relay",
                                "Relay konnte nicht gestartet werden",
                            ),
                        )
                    }
                }
                .onFailure { error -> onStatus(error.userFacingMessage(appState.language)) }
            busy = false
        }
    }

    /**
     * Closes the tunnel and, as host, also closes the room on the server, waiting on the calling
     * thread for that request. The session is read first because stopTunnel sets activeSession to
     * null; failures of the close request are swallowed by runCatching.
     */
    fun stopSessionBlocking() {
        val current = activeSession
        stopTunnel()
        if (current != null && current.host) {
            runCatching {
                runBlocking {
                    appState.apiClient.api.closeMinecraftWorld(current.roomId)
                }
            }
        }
    }

    /**
     * Non-blocking counterpart: stops the tunnel at once, then closes a hosted room in the
     * background and refreshes the server list. Does nothing without a session; a joining client
     * only drops its tunnel.
     */
    fun closeWorld() {
        val current = activeSession ?: return
        stopTunnel()
        if (current.host) {
            scope.launch {
                runCatching { appState.apiClient.api.closeMinecraftWorld(current.roomId) }
                host.servers.refreshAll()
            }
        }
    }

    fun openGame() {
        val current = activeSession ?: return
        if (current.java) {
            openJavaLauncher()
            return
        }
        openLauncher(
            if (current.host || current.status.port == 7551) "minecraft://" else ServerList.buildServerUrl(current.worldName, relayHost),
        )
    }

    /**
     * Text snapshot of the tunnel diagnostics log, which also holds the start-failure entries
     * written below.
     */
    fun getDiagnostics(): String = TunnelDiagnostics.snapshot()

    /**
     * Hands the URL and any configured launcher path to launcherCheck. When that succeeds with a
     * configured program and the URL carries an addExternalServer action, a toast also gives the
     * relay address to add by hand. On failure the toast names the configured path if there is
     * one.
     */
    private fun openLauncher(serverUrl: String) {
        val configured = getMinecraftLauncherPath()
        if (launcherCheck(configured, serverUrl)) {
            if (configured != null && serverUrl.contains("addExternalServer")) {
                host.showToast(
                    appState.pickByLanguage(
                        "В игре добавь сервер $relayHost",
                        "In the game, add the server $relayHost",
                        "Füge im Spiel den Server $relayHost hinzu",
                    ),
                )
            }
            return
        }
        host.showToast(
            if (configured != null) {
                appState.pickByLanguage(
                    "Не получилось открыть программу из настроек: $configured",
                    "Could not open the program from settings: $configured",
                    "Programm aus den Einstellungen ließ sich nicht öffnen: $configured",
                )
            } else {
                appState.pickByLanguage(
                    "Не получилось открыть Minecraft. Открой игру сам.",
                    "Could not open Minecraft. Open the game yourself.",
                    "Minecraft ließ sich nicht öffnen. Öffne das Spiel selbst.",
                )
            },
        )
    }

    /**
     * Opens the Java launcher through launcherOpener; on failure the toast either names the
     * configured path or asks the user to start the game or pick a launcher.
     */
    private fun openJavaLauncher() {
        val configured = getJavaLauncherPath()
        if (launcherOpener(configured)) return
        host.showToast(
            if (configured != null) {
                appState.pickByLanguage(
                    "Не получилось открыть программу из настроек: $configured",
                    "Could not open the program from settings: $configured",
                    "Programm aus den Einstellungen ließ sich nicht öffnen: $configured",
                )
            } else {
                appState.pickByLanguage(
                    "Лаунчер Minecraft Java не найден. Открой игру сам или укажи лаунчер в настройках.",
                    "The Minecraft Java launcher was not found. Open the game yourself or pick the launcher in settings.",
                    "Der Minecraft-Java-Launcher wurde nicht gefunden. Öffne das Spiel selbst oder wähle ihn in den Einstellungen.",
                )
            },
        )
    }

    /**
     * Starts the Java edition tunnel. maxRounds is passed on as maxClients; for a joining client
     * it is the index from joinWorld and must lie in 2 until 251, so 7 passes while 0 or 1 return
     * false with no toast. Construction and start run inside runCatching, so any exception is
     * logged by class name only and becomes a failure toast.
     */
    private fun startLanHost(roomId: String, host: Boolean, title: String, maxRounds: Int): Boolean {
        // The earlier tunnel is closed and its session cleared first, so only one tunnel is held
        // even when this start fails.
        stopTunnel()
        // A joining client needs a usable index from its relay address.
        if (!host && maxRounds !in 2 until 251) return false
        val started = runCatching {
            TunnelRelay(
                apiClient = appState.apiClient,
                roomId = roomId,
                isHost = host,
                maxClients = maxRounds,
                worldTitle = title,
                onStatus = { dispatchRelayEvent(this, roomId, it) },
                onRoomClosed = { dispatchWorldStopped(this, roomId) },
            ).apply { start() }
        }
            .getOrElse { TunnelDiagnostics.log("Java LAN start failed: ${it::class.java.simpleName}"); null }
        if (started == null) {
            // this.host is the AppController field; the Boolean parameter named host shadows it.
            this.host.showToast(
                appState.pickByLanguage(
                    "Не получилось запустить туннель для Java",
                    "Could not start the relay for Java",
                    "Relay für Java konnte nicht gestartet werden",
                ),
            )
            return false
        }
        // The session is recorded only after start() returned, with java set so that openGame
        // picks the Java launcher.
        tunnel = started
        activeSession = LanActive(
            roomId = roomId,
            host = host,
            worldName = title,
            java = true,
        )
        return true
    }

    /**
     * Starts the Bedrock tunnel between ourIp and remoteIp on the room port. Only construction
     * sits inside runCatching; a construction failure is logged and reported with the port-in-use
     * message.
     */
    private fun startRelayHost(roomId: String, host: Boolean, title: String, clientIp: String, hostIp: String, port: Int): Boolean {
        stopTunnel()
        val started = runCatching {
            TunnelRelaySession(
                apiClient = appState.apiClient,
                roomId = roomId,
                isHost = host,
                ourIp = clientIp,
                remoteIp = hostIp,
                targetPort = port,
                onStatus = { dispatchRelayState(this, roomId, it) },
                onRoomClosed = { dispatchWorldRemoved(this, roomId) },
            )
        }.getOrElse { TunnelDiagnostics.log("LAN start failed: ${it::class.java.simpleName}"); null }
        if (started == null) {
            this.host.showToast(
                appState.pickByLanguage(
                    "Порт 19134 занят: закрой другой Pickle или туннель и попробуй снова",
                    "Port 19134 is busy: close another Pickle or relay and try again",
                    "Port 19134 ist belegt: schließe das andere Pickle oder Relay und versuche es erneut",
                ),
            )
            return false
        }
        // tunnel and activeSession are set before start(), so status callbacks posted during start
        // already find a session with this room id.
        tunnel = started
        activeSession = LanActive(roomId = roomId, host = host, worldName = title)
        started.start()
        return true
    }

    /**
     * Ends the session when its room is reported closed. Calls for any other room id are ignored,
     * so a late callback from an earlier tunnel cannot end the current one.
     */
    internal fun checkWorldGone(roomId: String) {
        if (activeSession?.roomId != roomId) return
        stopTunnel()
        host.showToast(
            appState.pickByLanguage(
                "Мир больше недоступен. Зайди заново из списка.",
                "The world is no longer available. Join again from the list.",
                "Die Welt ist nicht mehr erreichbar. Tritt über die Liste erneut bei.",
            ),
        )
        host.servers.refreshAll()
    }

    /**
     * Closes the current tunnel if there is one, then clears it and the session; every start and
     * stop path goes through here.
     */
    private fun stopTunnel() {
        tunnel?.close()
        tunnel = null
        activeSession = null
    }

    companion object {
        /**
         * Loopback endpoint of the local relay, exposed through address and used as relayHost.
         */
        private const val localAddress = "127.0.0.1:19134"

        val address: String
            get() = localAddress
        /**
         * Status callbacks are posted to the Main dispatcher so the Compose state is written
         * there; the room id check drops updates from a tunnel that has since been replaced.
         */
        private fun dispatchRelayEvent(owner: MinecraftSessionManager, roomId: String, status: LanStatus) {
            owner.scope.launch(Dispatchers.Main) {
                val current = owner.activeSession
                if (current?.roomId == roomId) owner.activeSession = current.copy(status = status)
            }
        }

        /**
         * Room-closed callbacks from TunnelRelay are posted to the Main dispatcher and handled by
         * checkWorldGone.
         */
        private fun dispatchWorldStopped(owner: MinecraftSessionManager, roomId: String) {
            owner.scope.launch(Dispatchers.Main) { owner.checkWorldGone(roomId) }
        }

        /**
         * Same as dispatchRelayEvent, for TunnelRelaySession status updates.
         */
        private fun dispatchRelayState(owner: MinecraftSessionManager, roomId: String, status: LanStatus) {
            owner.scope.launch(Dispatchers.Main) {
                val current = owner.activeSession
                if (current?.roomId == roomId) owner.activeSession = current.copy(status = status)
            }
        }

        /**
         * Room-closed counterpart for TunnelRelaySession, handled by checkWorldGone on the Main
         * dispatcher.
         */
        private fun dispatchWorldRemoved(owner: MinecraftSessionManager, roomId: String) {
            owner.scope.launch(Dispatchers.Main) { owner.checkWorldGone(roomId) }
        }
    }
}
