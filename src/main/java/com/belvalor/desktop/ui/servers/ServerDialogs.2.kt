/*
 * Builds the three modal dialogs for the servers page. Each is a Compose function that keeps its
 * form state in remembered values and sends requests from a coroutine scope tied to the dialog.
 * The publish dialog probes a new server's address first, then creates the listing with the probed
 * port and reported version. For an existing listing it only updates name, description, picture
 * and category. Either path refreshes the server list before closing. The alerts dialog loads the
 * user's subscriptions once, adds new ones from version, category and type filters, and drops rows
 * after a successful delete; the invite dialog loads friends once and sends one invite per chosen
 * friend not yet invited.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.net.FileUploader
import com.belvalor.shared.data.network.CreateGlobalServerRequest
import com.belvalor.shared.data.network.CreateWorldAlertRequest
import com.belvalor.shared.data.network.ServerProbeRequest
import com.belvalor.shared.data.network.UpdateGlobalServerRequest
import com.belvalor.shared.data.network.WorldInviteRequest
import com.belvalor.desktop.app.servers.ServerList
import com.belvalor.desktop.app.servers.ServerTags
import com.belvalor.desktop.app.servers.ServersViewModel
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.PkTextArea
import com.belvalor.desktop.ui.feed.chooseFiles
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.GlobalServerDto
import com.belvalor.shared.data.network.ServerProbeResponse
import com.belvalor.shared.data.network.WorldAlertDto
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.UserProfile

import java.io.File

import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.PkDialog
import com.belvalor.desktop.ui.components.SectionTitle
import com.belvalor.desktop.ui.theme.AppAssets

/**
 * The three modals that surround the servers page: publishing or editing a server,
 * subscribing to world alerts, and inviting friends to a shared world.
 */

// Publish / edit
@Composable
fun PublishServerDialog(
    existing: GlobalServerDto?,
    main: AppController,
    onClose: () -> Unit,
) {
    val app = main.container
    val api = app.apiClient.api
    val scope = rememberCoroutineScope()

    // Fields are seeded from existing only on first composition, because remember has no key here.
    // Address, edition and port are not seeded at all: they start empty, "java" and "25565", since
    // they are only edited when creating.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var description by remember { mutableStateOf(existing?.description ?: "") }
    var category by remember { mutableStateOf(existing?.theme ?: "social") }
    var address by remember { mutableStateOf("") }
    var edition by remember { mutableStateOf("java") }
    var port by remember { mutableStateOf("25565") }
    var picture by remember { mutableStateOf<File?>(null) }
    // Holds the result of the last successful probe. Each address, port or edition change clears
    // it, so the card below does not keep describing an older target.
    var probeResponse by remember { mutableStateOf<ServerProbeResponse?>(null) }
    // True from the submit click until its coroutine finishes. It locks dismissal and both
    // buttons, and switches the submit label to the checking text.
    var checking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The dialog cannot be dismissed while a request is running.
    PkDialog({ if (!checking) onClose() }, 520.dp) {
        AppText(
            if (existing == null) app.pickByLanguage("Опубликовать сервер", "Publish a server", "Server veröffentlichen")
            else app.pickByLanguage("Изменить сервер", "Edit the server", "Server bearbeiten"),
            AppTypography.titleMedium,
        )
        Column(
            modifier = Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Input past 32 characters is cut on each change, so pasting 40 characters keeps the
            // first 32.
            AppTextField(
                name,
                { name = it.take(32) },
                app.pickByLanguage("Название", "Name", "Name"),
                Modifier.fillMaxWidth(),
            )

            AppText(app.pickByLanguage("Описание", "Description", "Beschreibung"), AppTypography.labelLarge)
            // Same cut as the name, at 300 characters.
            PkTextArea(
                description,
                { description = it.take(300) },
                app.pickByLanguage("Во что здесь играют", "What people play here", "Was hier gespielt wird"),
                Modifier.fillMaxWidth(),
            )

            // Takes the first file the picker returns; cancelling returns nothing and keeps the
            // earlier choice. The file is only uploaded on submit, so picking one sends nothing
            // yet.
            AppButton(
                picture?.name ?: app.pickByLanguage("Картинка сервера", "Server picture", "Serverbild"),
                onClick = {
                    val result = chooseFiles(false).firstOrNull()
                    if (result != null) picture = result
                },
                role = DisplayRole.Secondary,
                height = 32.dp,
                fillWidth = true,
            )

            AppText(app.pickByLanguage("Категория", "Category", "Kategorie"), AppTypography.labelLarge)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Single choice: tapping a chip replaces category, and the chip matching it shows
                // as selected.
                ServerTags.tags.forEach { tag ->
                    FilterChip(
                        ServerTags.localize(tag, app.language),
                        category == tag,
                        { category = tag },
                    )
                }
            }

            // Edition, address, port and the probe card exist only when creating, so an edit
            // cannot change where the server is reached.
            if (existing == null) {
                AppText(app.pickByLanguage("Какой Minecraft", "Which Minecraft", "Welches Minecraft"), AppTypography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    listOf("java", "bedrock").forEach { code ->
                        FilterChip(
                            ServerList.editionLabel(code),
                            edition == code,
                            {
                                // Example: switching from java to bedrock while the port still
                                // equals the java default, or is blank, puts in the bedrock
                                // default. A typed custom port such as "30000" is kept as it is.
                                if (edition != code) {
                                    // Only replace the port if it is still the old edition's default or empty.
                                    if (port == ServerList.defaultPort(edition).toString() || port.isBlank()) {
                                        port = ServerList.defaultPort(code).toString()
                                    }
                                    edition = code
                                    probeResponse = null
                                }
                            },
                        )
                    }
                }
                AppText(
                    if (edition == "java") app.pickByLanguage(
                        "Сервер Minecraft Java. Если на нём стоит Geyser, его увидят и игроки Bedrock.",
                        "A Minecraft Java server. With Geyser on it, Bedrock players see it too.",
                        "Ein Minecraft-Java-Server. Mit Geyser sehen ihn auch Bedrock-Spieler.",
                    ) else app.pickByLanguage(
                        "Сервер Minecraft Bedrock: телефоны, консоли, Windows-версия игры.",
                        "A Minecraft Bedrock server: phones, consoles, the Windows edition.",
                        "Ein Minecraft-Bedrock-Server: Handys, Konsolen, Windows-Edition.",
                    ),
                    AppTypography.bodySmall,
                )

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppTextField(
                        address,
                        {
                            // Trimmed on every change, so spaces cannot be entered at all. The
                            // result is capped at 255 characters.
                            address = it.trim().take(255)
                            probeResponse = null
                        },
                        app.pickByLanguage("Адрес", "Address", "Adresse"),
                        Modifier.weight(1f),
                        "play.example.com",
                    )
                    AppTextField(
                        port,
                        {
                            // Non-digits are dropped, then five digits are kept, so "25a565x9"
                            // becomes "255659" and then "25565". Whether that number is a valid
                            // port is left to ServerList.parsePort.
                            port = it.filter { ch -> ch.isDigit() }.take(5)
                            probeResponse = null
                        },
                        app.pickByLanguage("Порт", "Port", "Port"),
                        Modifier.width(110.dp),
                    )
                }
                AppText(
                    app.pickByLanguage(
                        "Сервер должен быть доступен из интернета: перед публикацией мы его проверим.",
                        "The server has to be reachable from the internet: it is checked before publishing.",
                        "Der Server muss aus dem Internet erreichbar sein: Er wird vor dem Veröffentlichen geprüft.",
                    ),
                    AppTypography.bodySmall,
                )

                // A successful create closes the dialog. The card therefore stays in view mainly
                // when the probe passed but a later step failed, such as the upload or the create,
                // and it then sits next to the error text.
                val response = probeResponse
                if (response != null) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(AppAssets.cutLarge)
                            .background(AppColors.warningAmber.copy(alpha = 0.1f))
                            .padding(10.dp),
                    ) {
                        AppText(
                            app.pickByLanguage("Сервер отвечает", "The server answers", "Der Server antwortet"),
                            AppTypography.labelLarge,
                            color = AppColors.warningAmber,
                        )
                        // A blank message of the day falls back to the address the probe reports.
                        AppText(
                            response.motd.ifBlank { response.address },
                            AppTypography.bodySmall,
                            color = AppColors.paleMint,
                            maxLines = 1,
                        )
                        // With version "X", 3 players online and a maximum of 20, this reads "X ·
                        // 3/20", plus the Geyser suffix when crossplay is set.
                        AppText(
                            response.version + " · " + response.onlinePlayers + "/" + response.maxPlayers +
                                (if (response.crossplay) app.pickByLanguage(" · с Java через Geyser", " · with Java through Geyser", " · mit Java über Geyser") else ""),
                            AppTypography.bodySmall,
                            maxLines = 1,
                        )
                    }
                }
            }

            // Surface the backend error message above the buttons.
            val currentError = error
            if (currentError != null) {
                AppText(currentError, AppTypography.bodyMedium, color = AppColors.lightRed)
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Enabled needs a non-blank name. When creating, it also needs a non-blank address and
            // a port that parsePort accepts; && binds tighter than ||, so an edit skips both
            // address checks.
            AppButton(
                if (checking) app.pickByLanguage("Проверяем…", "Checking…", "Prüfe…")
                else if (existing != null) app.pickByLanguage("Сохранить", "Save", "Speichern")
                else app.pickByLanguage("Опубликовать", "Publish", "Veröffentlichen"),
                onClick = {
                    checking = true
                    error = null
                    scope.launch {
                        // Any exception from the probe, upload, create, update or refresh lands in
                        // the catch. The message is shown in the dialog, which stays open.
                        try {
                            if (existing == null) {
                                // Same parse as the enabled check, with the edition default as a
                                // fallback. The value is reused below so the probe and the create
                                // agree.
                                val targetPort = ServerList.parsePort(port) ?: ServerList.defaultPort(edition)
                                // Assigned before the create call, so the answer card can show
                                // even if the create then fails.
                                probeResponse = api.probeGlobalServer(ServerProbeRequest(address, targetPort, ServerList.toPlatform(edition))).requireData()
                                // The port passed here is the same one that was probed, so the
                                // published address is the one that was checked, with the version
                                // the server answered. Name and description are trimmed only at
                                // send time; the fields keep whatever spacing was typed.
                                api.createGlobalServer(CreateGlobalServerRequest(name.trim(), description.trim(), picture?.let { FileUploader(api).uploadImage(it, "post") }, category, address, targetPort, probeResponse?.version.orEmpty(), edition = ServerList.toPlatform(edition))).requireData()
                            } else {
                                // The edit path sends no probe. The picture field is null unless a
                                // new file was chosen this time.
                                api.updateGlobalServer(existing.id, UpdateGlobalServerRequest(name.trim(), description.trim(), picture?.let { FileUploader(api).uploadImage(it, "post") }, category)).requireData()
                            }
                            // Refresh runs before closing. If it throws, the change has already
                            // been sent, but the dialog stays open and shows the error.
                            main.servers.refreshAll()
                            onClose()
                        } catch (e: Exception) {
                            error = e.userFacingMessage(app.language)
                        } finally {
                            // Runs on success and on failure alike, so the buttons unlock again
                            // either way.
                            checking = false
                        }
                    }
                },
                enabled = !checking && name.isNotBlank() &&
                    (existing != null || address.isNotBlank() && ServerList.parsePort(port) != null),
                height = 38.dp,
                fillWidth = true,
            )
            AppButton(
                app.pickByLanguage("Отмена", "Cancel", "Abbrechen"),
                onClick = onClose,
                role = DisplayRole.Secondary,
                enabled = !checking,
                height = 38.dp,
                fillWidth = true,
            )
        }
    }
}

// World alerts
@Composable
fun WorldAlertsDialog(servers: ServersViewModel, main: AppController, onClose: () -> Unit) {
    val app = main.container
    val api = app.apiClient.api
    val scope = rememberCoroutineScope()

    // Null means still loading. A failed load becomes an empty list, so it shows as "no
    // subscriptions yet" rather than as an error.
    var alerts by remember { mutableStateOf<List<WorldAlertDto>?>(null) }
    // For version, category and worldType, an empty string stands for any; the any chip is
    // selected exactly when the value is empty.
    var version by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("") }
    var worldType by remember { mutableStateOf("") }
    var alertError by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        alerts = runCatching { api.worldAlerts().requireData() }.getOrDefault(emptyList())
    }

    PkDialog(onClose, 520.dp) {
        AppText(app.pickByLanguage("Уведомления о мирах", "World alerts", "Welt-Benachrichtigungen"), AppTypography.titleMedium)
        AppText(
            app.pickByLanguage("Сообщим, когда откроется подходящий мир.", "We tell you when a matching world opens.", "Wir melden uns, wenn eine passende Welt öffnet."),
            AppTypography.bodyMedium,
        )

        Column(
            modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Build a new subscription: game version, category and world type; empty means any.
            SectionTitle(app.pickByLanguage("Версия игры", "Game version", "Spielversion"))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                FilterChip(app.pickByLanguage("Любая", "Any", "Beliebig"), version.isEmpty(), { version = "" })
                // Version choices come from the servers the view model currently holds, so only
                // versions listed there can be chosen.
                ServerList.distinctVersions(servers.servers).forEach { option ->
                    FilterChip(option, version == option, { version = option })
                }
            }

            SectionTitle(app.pickByLanguage("Категория", "Category", "Kategorie"))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                FilterChip(app.pickByLanguage("Любая", "Any", "Beliebig"), category.isEmpty(), { category = "" })
                ServerTags.tags.forEach { tag ->
                    FilterChip(ServerTags.localize(tag, app.language), category == tag, { category = tag })
                }
            }

            SectionTitle(app.pickByLanguage("Тип", "Type", "Typ"))
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                FilterChip(app.pickByLanguage("Любой", "Any", "Beliebig"), worldType.isEmpty(), { worldType = "" })
                FilterChip(app.pickByLanguage("Локальный", "Local", "Lokal"), worldType == "local", { worldType = "local" })
                FilterChip(app.pickByLanguage("Глобальный", "Global", "Global"), worldType == "global", { worldType = "global" })
            }

            val currentError = alertError
            if (currentError != null) {
                AppText(currentError, AppTypography.bodyMedium, color = AppColors.lightRed)
            }

            // Each click launches its own request. There is no in-flight flag here, so the filters
            // stay editable while a request runs.
            AppButton(
                app.pickByLanguage("Добавить подписку", "Add subscription", "Abo hinzufügen"),
                onClick = {
                    alertError = null
                    scope.launch {
                        try {
                            val created = api.createWorldAlert(CreateWorldAlertRequest(version = version, theme = category, worldType = worldType)).requireData()
                            // The created alert is appended locally rather than reloaded. A click
                            // before the first load finishes starts from an empty list.
                            alerts = (alerts ?: emptyList()) + created
                        } catch (e: Exception) {
                            // Shows the raw exception message, with the localized text used only
                            // when that message is null.
                            alertError = e.message ?: app.pickByLanguage("Не удалось добавить подписку", "Could not add the subscription", "Abo konnte nicht hinzugefügt werden")
                        }
                    }
                },
                height = 34.dp,
                fillWidth = true,
            )

            SectionTitle(app.pickByLanguage("Мои подписки", "My subscriptions", "Meine Abos"))
            val current = alerts
            // Three states: loading while null, an empty text for no rows, otherwise one row per
            // alert.
            when {
                current == null -> AppText(app.pickByLanguage("Загрузка…", "Loading…", "Laden…"), AppTypography.bodyMedium)
                current.isEmpty() -> AppText(app.pickByLanguage("Подписок пока нет", "No subscriptions yet", "Noch keine Abos"), AppTypography.bodyMedium)
                else -> current.forEach { alert ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(AppAssets.cutLarge)
                            .background(AppColors.brandSky)
                            .padding(start = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppText(describeWorldAlert(alert, main), AppTypography.bodyMedium, Modifier.weight(1f), AppColors.paleMint, maxLines = 2)
                        AppIconButton(
                            AppIcons.trash,
                            app.pickByLanguage("Удалить", "Delete", "Löschen"),
                            {
                                scope.launch {
                                    // A failed delete is dropped silently and the row stays. On
                                    // success, filtering the current list rather than the captured
                                    // one keeps alerts added meanwhile.
                                    runCatching { api.deleteWorldAlert(alert.id).requireSuccess() }
                                        .onSuccess { alerts = alerts?.filter { it.id != alert.id } }
                                }
                            },
                            32.dp,
                        )
                    }
                }
            }
        }

        AppButton(
            app.pickByLanguage("Закрыть", "Close", "Schließen"),
            onClick = onClose,
            role = DisplayRole.Secondary,
            height = 36.dp,
            fillWidth = true,
        )
    }
}

/**
 * Turns one alert into a single line for its row, in the app's current language.
 */
private fun describeWorldAlert(alert: WorldAlertDto, main: AppController): String {
    val app = main.container
    // Host alerts follow one player. The display name is used, or the username when the name is
    // blank.
    if (alert.kind == "host") {
        val name = alert.hostName.ifBlank { alert.hostUsername }
        return app.pickByLanguage("Миры игрока $name", "$name's worlds", "Welten von $name")
    }
    val any = app.pickByLanguage("любая", "any", "beliebig")
    val type = when (alert.worldType) {
        "local" -> app.pickByLanguage("локальный", "local", "lokal")
        "global" -> app.pickByLanguage("глобальный", "global", "global")
        else -> app.pickByLanguage("любой", "any", "beliebig")
    }
    // A blank theme reads as any. Other themes go through the same localization as the category
    // chips.
    val theme = if (alert.theme.isBlank()) any else ServerTags.localize(alert.theme, app.language)
    // Example: version "", theme "" and worldType "local" give "any · any · local" in English. Any
    // worldType other than local or global reads as any.
    return "${alert.version.ifBlank { any }} · $theme · $type"
}

// Invite friends into a world
@Composable
fun WorldInviteDialog(
    roomId: String,
    worldName: String,
    main: AppController,
    onClose: () -> Unit,
) {
    val app = main.container
    val api = app.apiClient.api
    val scope = rememberCoroutineScope()

    // Null means loading. A failed load becomes an empty list, so it shows the no-friends text.
    var friends by remember { mutableStateOf<List<UserProfile>?>(null) }
    // selected holds the user ids ticked in the list. invited holds ids whose invite request
    // returned, and it decides which rows show the invited label.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var invited by remember { mutableStateOf<Set<String>>(emptySet()) }
    var sending by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        friends = runCatching { api.friends().requireData() }.getOrDefault(emptyList())
    }

    PkDialog(onClose, 440.dp) {
        AppText(app.pickByLanguage("Позвать друзей", "Invite friends", "Freunde einladen"), AppTypography.titleMedium)
        AppText(
            app.pickByLanguage("В мир «$worldName». Им придёт приглашение в личные сообщения.", "To \"$worldName\". They get an invite in their messages.", "In \"$worldName\". Sie bekommen eine Einladung per Nachricht."),
            AppTypography.bodyMedium,
        )
        val current = friends
        when {
            current == null -> AppText(app.pickByLanguage("Загрузка…", "Loading…", "Laden…"), AppTypography.bodyMedium)
            current.isEmpty() -> AppText(app.pickByLanguage("У вас пока нет друзей в Pickle", "You have no friends in Pickle yet", "Du hast noch keine Freunde in Pickle"), AppTypography.bodyMedium)
            else -> LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keyed by userId so each row keeps its identity when the list changes.
                items(current, key = { it.userId }) { friend ->
                    val isOn = friend.userId in selected
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(AppAssets.cutLarge)
                            .background(if (isOn) AppColors.warningAmber.copy(alpha = 0.1f) else AppColors.brandSky)
                            .clickable { selected = if (isOn) selected - friend.userId else selected + friend.userId }
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppText(friend.displayName, AppTypography.bodyMedium, Modifier.weight(1f), AppColors.paleMint, maxLines = 1)
                        if (friend.userId in invited) {
                            AppText(app.pickByLanguage("Позван", "Invited", "Eingeladen"), AppTypography.bodySmall, color = AppColors.warningAmber)
                        }
                    }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Enabled needs at least one selection and no send in progress. The label shows the
            // selected count, which includes friends already invited.
            AppButton(
                if (selected.isEmpty()) app.pickByLanguage("Выберите, кого позвать", "Pick who to invite", "Wähle, wen du einlädst")
                else app.pickByLanguage("Позвать (${selected.size})", "Invite (${selected.size})", "Einladen (${selected.size})"),
                onClick = {
                    sending = true
                    scope.launch {
                        try {
                            // One request per friend, in sequence. Example: with selected {a, b,
                            // c} and invited {a}, only b and then c are sent. Each success is
                            // recorded at once, so after a failure at c a retry sends only c.
                            for (userId in selected - invited) {
                                api.inviteToWorld(roomId, WorldInviteRequest(listOf(userId))).requireData()
                                invited = invited + userId
                            }
                            // Runs after the loop even when every selected friend was already
                            // invited and no request was sent.
                            main.showToast(app.pickByLanguage("Приглашения отправлены", "Invites sent", "Einladungen gesendet"))
                        } catch (e: Exception) {
                            // A failure stops the loop. Friends after the failing one get no
                            // request until the next click.
                            main.showToast(e.message ?: app.pickByLanguage("Не удалось отправить приглашения", "Could not send the invites", "Einladungen konnten nicht gesendet werden"))
                        } finally {
                            sending = false
                        }
                    }
                },
                enabled = selected.isNotEmpty() && !sending,
                height = 38.dp,
                fillWidth = true,
            )
            AppButton(
                app.pickByLanguage("Закрыть", "Close", "Schließen"),
                onClick = onClose,
                role = DisplayRole.Secondary,
                height = 38.dp,
                fillWidth = true,
            )
        }
    }
}
