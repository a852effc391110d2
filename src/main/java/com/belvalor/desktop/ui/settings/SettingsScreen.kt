/*
 * Draws the settings screen: a chip row that swaps the route to another section, and one pane per
 * section. Account panes load from and write to the server API in coroutines tied to the
 * composition, and reload by bumping an integer key that restarts their LaunchedEffect.
 * App-setting panes go through rememberLocalSettings, which writes to the settings store and reads
 * it back. Language and scale call the app view model directly. Most network work is handed to
 * action objects that receive the Compose states they work on, so the panes only hold that state
 * and wire buttons to those objects.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.notifications.NotificationHelper
import com.belvalor.desktop.app.sync.UpdateRow
import com.belvalor.desktop.core.LocalSettingsData
import com.belvalor.desktop.core.NativeFileDialog
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.PkDialog
import com.belvalor.desktop.ui.components.AppToggle
import com.belvalor.desktop.ui.components.CheckboxRow
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.SectionTitle
import com.belvalor.desktop.ui.components.SettingRow
import com.belvalor.desktop.ui.components.StatLine
import com.belvalor.desktop.ui.servers.FilterChip
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.AccountDevice
import com.belvalor.shared.data.network.AccountOverview
import com.belvalor.shared.data.network.DiscordWebhookSettings
import com.belvalor.shared.data.network.KickStatus
import com.belvalor.shared.data.network.SteamStatus
import com.belvalor.shared.data.network.SecurityEvent
import com.belvalor.shared.data.network.TwoFactorApi
import com.belvalor.shared.data.network.TwoFactorCall
import com.belvalor.shared.data.network.TwoFactorRules
import com.belvalor.shared.data.network.TwoFactorStatusResponse
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.shared.domain.model.UserSuggestion
import kotlinx.coroutines.launch

/** The settings screen: the section chips and the chosen section's pane. */
@Composable
fun SettingsScreen(controller: AppController, pane: SettingsSection) {
    val app = controller.container
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The Builder section has no chip; reaching it by route shows only the chips, because
            // the when below maps it to nothing.
            SettingsSection.entries.filter { it != SettingsSection.Builder }.forEach { section ->
                FilterChip(sectionLabel(app, section), section == pane) {
                    // A chip click replaces the route with that section's settings destination;
                    // the pane shown comes only from the pane argument.
                    controller.replaceRoute(AppDestination.SettingsDestination(section))
                }
            }
        }
        when (pane) {
            SettingsSection.Account -> AccountPane(controller)
            SettingsSection.Connected -> ConnectedPane(controller)
            SettingsSection.Privacy -> PrivacyPane(controller)
            SettingsSection.Blocked -> BlockedPane(controller)
            SettingsSection.Notifications -> NotificationKindsPane(app)
            SettingsSection.Language -> LanguagePane(app)
            SettingsSection.Window -> WindowPane(app)
            SettingsSection.Hotkeys -> HotkeysPane(controller)
            SettingsSection.Minecraft -> MinecraftPane(app)
            // About shows only the update row.
            SettingsSection.About -> UpdateRow(controller)
            else -> Unit
        }
    }
}

/**
 * This when has no else branch, so a new SettingsSection entry fails to compile until it gets a
 * label here.
 */
private fun sectionLabel(app: AppViewModel, section: SettingsSection): String = when (section) {
    SettingsSection.Account -> app.pickByLanguage("Аккаунт", "Account", "Konto")
    SettingsSection.Connected -> app.pickByLanguage("Сервисы", "Connections", "Verbindungen")
    SettingsSection.Builder -> app.pickByLanguage("Конструктор", "Builder", "Baukasten")
    SettingsSection.Privacy -> app.pickByLanguage("Безопасность", "Security", "Sicherheit")
    SettingsSection.Blocked -> app.pickByLanguage("Блокировки", "Blocked", "Blockiert")
    SettingsSection.Notifications -> app.pickByLanguage("Уведомления", "Notifications", "Benachrichtigungen")
    SettingsSection.Language -> app.pickByLanguage("Язык", "Language", "Sprache")
    SettingsSection.Window -> app.pickByLanguage("Окно", "Window", "Fenster")
    SettingsSection.Hotkeys -> app.pickByLanguage("Клавиши", "Hotkeys", "Tastenkürzel")
    SettingsSection.Minecraft -> "Minecraft"
    SettingsSection.About -> app.pickByLanguage("О программе", "About", "Über")
}

/** The app settings as saved, re-read after each change so the pane shows the stored values. */
@Composable
private fun rememberLocalSettings(app: AppViewModel): Pair<LocalSettingsData, ((LocalSettingsData) -> LocalSettingsData) -> Unit> {
    // Read once when the pane enters composition; a change made elsewhere shows only after the
    // pane is recreated.
    var settings by remember { mutableStateOf(app.settingsStore.settings) }
    // The updater applies the transform through the store and then reads the settings back, so the
    // pane shows what the store holds rather than what was requested.
    return settings to { transform ->
        app.settingsStore.updateSettings(transform)
        settings = app.settingsStore.settings
    }
}

@Composable
private fun AccountPane(controller: AppController) {
    val app = controller.container
    val scope = rememberCoroutineScope()
    // The fields start from the signed-in user and are not re-read later; a missing birth date
    // shows as empty.
    val birthDate = remember { mutableStateOf(controller.user.birthDate.orEmpty()) }
    val countryCode = remember { mutableStateOf(controller.user.countryCode) }
    val personalError = remember { mutableStateOf("") }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val passwordError = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    SectionTitle(app.pickByLanguage("Личные данные", "Personal data", "Persönliche Daten"))
    AppTextField(birthDate.value, { birthDate.value = it }, app.pickByLanguage("Дата рождения (ГГГГ-ММ-ДД)", "Birth date (YYYY-MM-DD)", "Geburtsdatum (JJJJ-MM-TT)"))
    // Typed codes are upper-cased and cut to two letters, e.g. deu becomes DE.
    AppTextField(countryCode.value, { countryCode.value = it.uppercase().take(2) }, app.pickByLanguage("Страна (код)", "Country (code)", "Land (Code)"))
    if (personalError.value.isNotEmpty()) AppText(personalError.value, AppTypography.bodySmall, color = AppColors.lightRed)
    AppButton(app.pickByLanguage("Сохранить", "Save", "Speichern"), {
        // The old error is cleared before the save. The task gets the error state and a callback
        // that shows the Saved toast.
        personalError.value = ""
        scope.launch {
            UpdatePersonalDataTask(app, birthDate, countryCode, controller, {
                controller.showToast(app.pickByLanguage("Сохранено", "Saved", "Gespeichert"))
            }, personalError).launch(this)
        }
    })

    SectionTitle(app.pickByLanguage("Пароль", "Password", "Passwort"))
    AppTextField(
        currentPassword.value,
        { currentPassword.value = it },
        app.pickByLanguage("Текущий пароль", "Current password", "Aktuelles Passwort"),
        isPassword = true,
    )
    AppTextField(
        newPassword.value,
        { newPassword.value = it },
        app.pickByLanguage("Новый пароль", "New password", "Neues Passwort"),
        isPassword = true,
    )
    if (passwordError.value.isNotEmpty()) AppText(passwordError.value, AppTypography.bodySmall, color = AppColors.lightRed)
    AppButton(app.pickByLanguage("Сменить пароль", "Change password", "Passwort ändern"), {
        // Busy is set before the launch so a second click can't start another change, and it is
        // passed to the coroutine along with the error state.
        busy.value = true
        passwordError.value = ""
        scope.launch {
            // The callback clears both fields, which also disables the button until new text is
            // typed.
            PasswordChangeCoroutine(app.apiClient.api, currentPassword, newPassword, controller, app, {
                currentPassword.value = ""
                newPassword.value = ""
            }, passwordError, busy).runSuspend(this)
        }
    }, enabled = !busy.value && currentPassword.value.isNotEmpty() && newPassword.value.isNotEmpty())

    // Sign out calls logout on the app view model directly.
    AppTextButton(app.pickByLanguage("Выйти", "Sign out", "Abmelden"), app::logout, role = DisplayRole.Secondary)
}

@Composable
private fun PrivacyPane(controller: AppController) {
    val app = controller.container
    val api = app.apiClient.api
    val scope = rememberCoroutineScope()
    val overview = remember { mutableStateOf<AccountOverview?>(null) }
    val devices = remember { mutableStateOf(emptyList<AccountDevice>()) }
    val events = remember { mutableStateOf(emptyList<SecurityEvent>()) }
    // Bumping this key reruns the loads below; the device actions and the two-step card receive
    // it.
    val reloadKey = remember { mutableIntStateOf(0) }
    // The three loads run in the effect's scope one after another, and a new key value cancels a
    // run still in progress.
    LaunchedEffect(reloadKey.intValue) {
        AccountOverviewLoader(api, overview).launch(this)
        LoadDevicesAction(api, devices).runSuspend(this)
        LoadSecurityLogAction(api, events).runSuspend(this)
    }
    overview.value?.let { StatLine("E-mail", it.email) }
    TwoFactorCard(controller, reloadKey)
    SectionTitle(app.pickByLanguage("Устройства", "Devices", "Geräte"))
    // A device without a name shows its model. The subtitle joins only non-blank fields, e.g. a
    // platform and a country with a blank version give platform · country.
    devices.value.forEach { device ->
        SettingRow(
            device.name.ifBlank { device.model },
            listOf(device.platform, device.appVersion, device.country, device.lastSeenAt).filter { it.isNotBlank() }.joinToString(" · "),
        ) {
            // The current device has no sign-out button on its own row.
            if (device.current) {
                AppText(app.pickByLanguage("Это устройство", "This device", "Dieses Gerät"), AppTypography.bodySmall)
            } else {
                AppTextButton(app.pickByLanguage("Выйти", "Sign out", "Abmelden"), {
                    scope.launch { RevokeDeviceAction(api, device, reloadKey, controller, app).runSuspend(this) }
                })
            }
        }
    }
    // Signs out every other device; the action is given the reload key.
    AppButton(app.pickByLanguage("Выйти на других устройствах", "Sign out other devices", "Andere Geräte abmelden"), {
        scope.launch { SignOutOthersAction(api, controller, app, reloadKey).runSuspend(this) }
    })
    SectionTitle(app.pickByLanguage("Журнал безопасности", "Security log", "Sicherheitsprotokoll"))
    events.value.forEach { event ->
        SettingRow(event.kind, listOf(event.deviceName, event.country, event.createdAt).filter { it.isNotBlank() }.joinToString(" · "))
    }
}

/** The two-step sign-in card: its rows, and the dialog of the step a row opens. A change reloads the pane, log included. */
@Composable
private fun TwoFactorCard(controller: AppController, reload: MutableIntState) {
    val app = controller.container
    // Created once per card, so the same API wrapper is kept across recompositions.
    val api = remember { TwoFactorApi(app.apiClient.api) }
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<TwoFactorStatusResponse?>(null) }
    val step = remember { mutableStateOf<TwoFactorScreen?>(null) }
    val codes = remember { mutableStateOf(emptyList<String>()) }
    // Both method switches start on and are passed to the panel and to the methods dialog.
    val approval = remember { mutableStateOf(true) }
    val code = remember { mutableStateOf(true) }
    // Only a successful status call updates the status. A failed call keeps the previous value,
    // which stays null on the first load.
    LaunchedEffect(reload.intValue) { (api.status() as? TwoFactorCall.Ok)?.let { status.value = it.value } }
    SectionTitle(app.pickByLanguage("Двухэтапный вход", "Two-step sign-in", "Zweistufige Anmeldung"))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The panel gets the step state; setting it opens the matching dialog below.
        TwoFactorSettingsKt.twoFactorPanel(status.value, app, step, scope, api, controller, reload, approval, code, status, this)
    }
    // While the status is unknown, the account is treated as having a password, so the dialogs ask
    // for one.
    val hasPassword = status.value?.hasPassword != false
    // The dialog fields are keyed by step, so every dialog opens with an empty password, an empty
    // code, no error and busy off.
    val password = remember(step.value) { mutableStateOf("") }
    val appCode = remember(step.value) { mutableStateOf("") }
    val error = remember(step.value) { mutableStateOf<String?>(null) }
    val busy = remember(step.value) { mutableStateOf(false) }
    when (val shown = step.value) {
        TwoFactorScreen.Setup, TwoFactorScreen.AddApp -> PkDialog({ dismissStep(step) }) {
            SetupDialog(shown == TwoFactorScreen.AddApp, { dismissStep(step) }, app, hasPassword, api) { onCodesLoaded(step, reload, codes, it) }
        }
        // The codes dialog ignores outside dismissal and closes only through its own callback,
        // which resets the codes and reloads.
        TwoFactorScreen.Codes -> PkDialog({}) { CodesDialog(controller, codes.value) { resetCodes(step, codes, reload) } }
        TwoFactorScreen.Disable, TwoFactorScreen.NewCodes -> PkDialog({ clearDialog(step) }) {
            val withCode = status.value?.codeEnabled == true
            // Ready when a password is given or not needed, and the app code passes
            // TwoFactorRules.canSubmit or the code method is off; e.g. a password account with
            // codes off needs only the password.
            val ready = (!hasPassword || password.value.isNotEmpty()) && (!withCode || TwoFactorRules.canSubmit(appCode.value))
            // Disable and new codes share one dialog. Disable calls disable with password then
            // code, and new codes calls regenerate with code then password. The lambda returns
            // errorOf's text, which is null on success.
            CodeDialogContent(shown == TwoFactorScreen.Disable, { clearDialog(step) }, app, ready, scope, hasPassword, withCode, { pass, typed ->
                if (shown == TwoFactorScreen.Disable) {
                    errorOf(app, api.disable(pass, typed)) { resetCodes(step, codes, reload) }
                } else {
                    errorOf(app, api.regenerate(typed, pass)) { onCodesLoaded(step, reload, codes, it) }
                }
            }, password, appCode, error, busy)
        }
        TwoFactorScreen.Methods -> PkDialog({ clearDialog(step) }) {
            // Ready follows the same password rule. A successful save stores the returned status
            // and closes the dialog.
            MethodsDialogContent(controller, code.value, approval.value, hasPassword, !hasPassword || password.value.isNotEmpty(), password, error, busy, scope, { pass ->
                errorOf(app, api.setMethods(pass, code.value, approval.value)) { status.value = it; clearDialog(step) }
            }) { clearDialog(step) }
        }
        null -> Unit
    }
}

/** Null once [onOk] has taken a passed call's value; a failed call's text otherwise. */
private fun <T> errorOf(app: AppViewModel, call: TwoFactorCall<T>, onOk: (T) -> Unit): String? = when (call) {
    is TwoFactorCall.Ok -> null.also { onOk(call.value) }
    is TwoFactorCall.Failed -> failureText(app, call)
}

/** Connected services: the Discord webhook, and Kick and Steam, which connect in the browser. */
@Composable
private fun ConnectedPane(controller: AppController) {
    val app = controller.container
    val api = app.apiClient.api
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val webhook = remember { mutableStateOf(DiscordWebhookSettings()) }
    val webhookUrl = remember { mutableStateOf("") }
    val kick = remember { mutableStateOf<KickStatus?>(null) }
    val steam = remember { mutableStateOf<SteamStatus?>(null) }
    val reloadKey = remember { mutableIntStateOf(0) }
    LaunchedEffect(reloadKey.intValue) {
        // The webhook and then the two service statuses load in turn; every act bumps the key and
        // reruns all three.
        DiscordWebhookLoader(api, webhook)()
        runSuspend(api, kick)
        runSuspend(api, steam)
    }
    // Each action reloads the pane; a failed one, or a browser this system can't open, is reported.
    fun act(action: suspend () -> Unit) = scope.launch {
        runCatching { action() }.onFailure {
            controller.showToast(it.userFacingMessage(app.language))
        }
        // The reload runs after failures too, so the pane always re-reads the server state after
        // an action.
        reloadKey.intValue++
    }
    SectionTitle("Discord")
    // A configured webhook shows its hint, and the last send time appears only when present.
    SettingRow(
        if (webhook.value.configured) "Webhook ${webhook.value.webhookHint}" else app.pickByLanguage("Вебхук не задан", "No webhook set", "Kein Webhook"),
        webhook.value.lastSentAt?.let { app.pickByLanguage("Отправлено ", "Sent ", "Gesendet ") + it },
    ) {
        if (webhook.value.configured) {
            // The toggle appears only once a webhook is configured and sends the new state
            // together with the current settings.
            AppToggle(webhook.value.enabled, { on -> act { DiscordWebhookSaver(api, on, webhook.value)() } })
        }
    }
    AppTextField(webhookUrl.value, { webhookUrl.value = it }, app.pickByLanguage("URL вебхука", "Webhook URL", "Webhook-URL"))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The URL field clears only if the save returns without throwing, because the clear
        // follows the save inside the same action. Save needs non-blank text, and Test and Delete
        // need a configured webhook.
        AppButton(app.pickByLanguage("Сохранить", "Save", "Speichern"), { act { DiscordWebhookUrlSaver(api, webhookUrl)(); webhookUrl.value = "" } }, enabled = webhookUrl.value.isNotBlank())
        AppButton(app.pickByLanguage("Проверить", "Test", "Testen"), { act { DiscordWebhookTester(api, controller, app)() } }, enabled = webhook.value.configured)
        AppButton(app.pickByLanguage("Удалить", "Delete", "Löschen"), { act { DiscordWebhookDeleter(api)() } }, enabled = webhook.value.configured)
    }
    SectionTitle("Kick")
    // The row counts as connected only when the status says so; while the status is still loading,
    // it shows Not connected. Connect is given the URI handler.
    ServiceRow(app, kick.value?.connected == true, kick.value?.username.orEmpty(), { act { KickAuthLauncher(uriHandler, api)() } }) { act { KickDisconnect(api)() } }
    SectionTitle("Steam")
    ServiceRow(app, steam.value?.connected == true, steam.value?.personaName.orEmpty(), { act { SteamAuthLauncher(uriHandler, api)() } }) { act { SteamDisconnect(api)() } }
}

@Composable
private fun ServiceRow(app: AppViewModel, connected: Boolean, name: String, onConnect: () -> Unit, onDisconnect: () -> Unit) {
    // A connected row shows the account name and a Disconnect text button; otherwise it shows a
    // Connect button.
    SettingRow(if (connected) name else app.pickByLanguage("Не подключено", "Not connected", "Nicht verbunden")) {
        if (connected) {
            AppTextButton(app.pickByLanguage("Отключить", "Disconnect", "Trennen"), onDisconnect)
        } else {
            AppButton(app.pickByLanguage("Подключить", "Connect", "Verbinden"), onConnect)
        }
    }
}

@Composable
private fun BlockedPane(controller: AppController) {
    val app = controller.container
    val api = app.apiClient.api
    val scope = rememberCoroutineScope()
    val blocked = remember { mutableStateOf(emptyList<UserSuggestion>()) }
    val streamBlocks = remember { mutableStateOf(emptyList<UserSuggestion>()) }
    // Both lists load once, when the pane opens.
    LaunchedEffect(Unit) {
        LoadBlockedUsersAction(api, blocked).runSuspend(this)
        runSuspend(api, streamBlocks)
    }
    SectionTitle(app.pickByLanguage("Заблокированные", "Blocked users", "Blockierte Nutzer"))
    UserRows(blocked, app.pickByLanguage("Разблокировать", "Unblock", "Entsperren")) { user ->
        scope.launch { unblockUser(api, user, blocked, controller, app) }
    }
    SectionTitle(app.pickByLanguage("Блокировки в эфирах", "Stream blocks", "Stream-Sperren"))
    UserRows(streamBlocks, app.pickByLanguage("Снять", "Remove", "Aufheben")) { user ->
        scope.launch { runSuspend(api, user, streamBlocks, controller, app) }
    }
}

@Composable
private fun UserRows(users: MutableState<List<UserSuggestion>>, action: String, onAction: (UserSuggestion) -> Unit) {
    users.value.forEach { user ->
        SettingRow(user.displayName, user.username) { AppTextButton(action, { onAction(user) }) }
    }
}

/** The notification kinds that may show a desktop alert; the ones switched off are kept in the app settings. */
@Composable
private fun NotificationKindsPane(app: AppViewModel) {
    val (settings, update) = rememberLocalSettings(app)
    // Only kinds in NotificationHelper.categories appear, so a stored disabled kind outside that
    // list is dropped on the first write below.
    val all = NotificationHelper.categories.toSet()
    // Shown kinds start as all kinds minus the disabled ones, e.g. messages, likes and streams
    // with likes disabled shows messages and streams.
    val shown = remember { mutableStateOf(all - settings.disabledNotificationKinds.orEmpty()) }
    // Runs on entry and after every change, storing the complement; e.g. unchecking streams in the
    // example above stores likes and streams as disabled.
    LaunchedEffect(shown.value) { update { it.copy(disabledNotificationKinds = all - shown.value) } }
    SectionTitle(app.pickByLanguage("Оповещения на рабочем столе", "Desktop alerts", "Desktop-Hinweise"))
    NotificationHelper.categories.forEach { kind ->
        CheckboxRow(kind in shown.value, SettingToggleListener(kind, shown)) { AppText(kindLabel(app, kind)) }
    }
}

/**
 * Kinds without a case here show as Everything else.
 */
private fun kindLabel(app: AppViewModel, kind: String): String = when (kind) {
    "messages" -> app.pickByLanguage("Сообщения", "Messages", "Nachrichten")
    "friend_requests" -> app.pickByLanguage("Заявки в друзья", "Friend requests", "Freundschaftsanfragen")
    "likes" -> app.pickByLanguage("Лайки", "Likes", "Likes")
    "comments" -> app.pickByLanguage("Комментарии и упоминания", "Comments and mentions", "Kommentare und Erwähnungen")
    "posts" -> app.pickByLanguage("Посты по хэштегам", "Hashtag posts", "Hashtag-Beiträge")
    "streams" -> app.pickByLanguage("Эфиры", "Streams", "Streams")
    "follows" -> app.pickByLanguage("Подписчики", "Followers", "Follower")
    "stream_gifts" -> app.pickByLanguage("Подарки", "Gifts", "Geschenke")
    "worlds" -> app.pickByLanguage("Мои миры", "My worlds", "Meine Welten")
    "friend_worlds" -> app.pickByLanguage("Миры друзей", "Friends' worlds", "Welten von Freunden")
    "birthdays" -> app.pickByLanguage("Дни рождения", "Birthdays", "Geburtstage")
    "missions" -> app.pickByLanguage("Задания", "Missions", "Missionen")
    else -> app.pickByLanguage("Остальное", "Everything else", "Alles andere")
}

@Composable
private fun LanguagePane(app: AppViewModel) {
    SectionTitle(app.pickByLanguage("Язык", "Language", "Sprache"))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The current language's chip is highlighted, and a click changes the language through the
        // view model.
        AppLanguage.entries.forEach { language ->
            FilterChip(language.displayName, language == app.language) { app.changeLanguage(language) }
        }
    }
    SectionTitle(app.pickByLanguage("Масштаб", "Scale", "Skalierung"))
    AppToggle(app.autoScaleEnabled, app::setAutoScale, {
        AppText(app.pickByLanguage("Автоматически", "Automatic", "Automatisch"))
    })
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Fixed steps; a scale outside them, e.g. 115, highlights no chip.
        listOf(80, 90, 100, 110, 125, 150).forEach { percent ->
            FilterChip("$percent%", percent == app.uiScale) { app.setUiScale(percent) }
        }
    }
}

@Composable
private fun WindowPane(app: AppViewModel) {
    val (settings, update) = rememberLocalSettings(app)
    // Unset values take each line's default: close to tray and system notifications count as on
    // when null, and software rendering counts as off.
    AppToggle(settings.closeToTray != false, { on -> update { it.copy(closeToTray = on) } }, {
        AppText(app.pickByLanguage("Сворачивать в трей", "Close to tray", "In den Tray schließen"))
    })
    AppToggle(settings.systemNotifications != false, { on -> update { it.copy(systemNotifications = on) } }, {
        AppText(app.pickByLanguage("Системные уведомления", "System notifications", "Systembenachrichtigungen"))
    })
    AppToggle(settings.softwareRendering == true, { on -> update { it.copy(softwareRendering = on) } }, {
        AppText(app.pickByLanguage("Программная отрисовка", "Software rendering", "Software-Rendering"))
    }, notice = {
        AppText(app.pickByLanguage("После перезапуска", "After a restart", "Nach einem Neustart"), AppTypography.bodySmall)
    })
    // Clearing a folder stores null instead of an empty path, and every keystroke writes to the
    // store.
    AppTextField(
        settings.recordingFolder.orEmpty(),
        { folder -> update { it.copy(recordingFolder = folder.ifBlank { null }) } },
        app.pickByLanguage("Папка записей", "Recording folder", "Aufnahmeordner"),
    )
    AppTextField(
        settings.screenshotFolder.orEmpty(),
        { folder -> update { it.copy(screenshotFolder = folder.ifBlank { null }) } },
        app.pickByLanguage("Папка скриншотов", "Screenshot folder", "Screenshot-Ordner"),
    )
}

@Composable
private fun HotkeysPane(controller: AppController) {
    val app = controller.container
    val (settings, update) = rememberLocalSettings(app)
    // Writes the setting and also sets the controller flag, so the running controller gets the new
    // value as well.
    AppToggle(settings.globalHotkeys != false, { on ->
        update { it.copy(globalHotkeys = on) }
        controller.isHotkeysEnabled = on
    }, {
        AppText(app.pickByLanguage("Глобальные клавиши", "Global hotkeys", "Globale Tastenkürzel"))
    })
    // An unset push-to-talk value counts as off.
    AppToggle(settings.pushToTalk == true, { on -> update { it.copy(pushToTalk = on) } }, {
        AppText(app.pickByLanguage("Рация (нажми и говори)", "Push to talk", "Push-to-Talk"))
    })
}

/** The programs the servers screen opens: the Minecraft launcher and the Java launcher; blank means found on its own. */
@Composable
private fun MinecraftPane(app: AppViewModel) {
    val (settings, update) = rememberLocalSettings(app)
    // Each launcher path is stored in its own settings field.
    LauncherField(app, settings.minecraftLauncher, app.pickByLanguage("Лаунчер Minecraft", "Minecraft launcher", "Minecraft-Launcher")) { path ->
        update { it.copy(minecraftLauncher = path) }
    }
    LauncherField(app, settings.javaLauncher, app.pickByLanguage("Лаунчер Java", "Java launcher", "Java-Launcher")) { path ->
        update { it.copy(javaLauncher = path) }
    }
}

@Composable
private fun LauncherField(app: AppViewModel, path: String?, label: String, onChange: (String?) -> Unit) {
    // A blank path stores null. The picker's first file replaces the path with its absolute path,
    // and an empty result leaves the path unchanged.
    AppTextField(path.orEmpty(), { onChange(it.ifBlank { null }) }, label, trailing = {
        AppTextButton(app.pickByLanguage("Выбрать", "Choose", "Wählen"), {
            NativeFileDialog.pickFiles(label, emptyList(), multiSelection = false).firstOrNull()?.let { onChange(it.absolutePath) }
        })
    })
}
