/*
 * Shows a community's automod settings for editing and lists the entries the automod has logged.
 * When it first appears, and again whenever the community id changes, it fetches the settings and
 * then the log. The settings are held twice: once as a working copy that every control edits, and
 * once as a baseline set from the loaded value. The Save button is enabled only while the two
 * differ. Each control replaces the working copy with a one-field copy, and this triggers a
 * recomposition that shows the new values. Saving runs SaveAutomodAction in a coroutine, the log
 * underneath is read-only, and two small composables supply translated captions for the toggles.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.CommunityAutomod
import com.belvalor.shared.data.network.CommunityAutomodLogEntry
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import java.time.format.DateTimeFormatter
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppToggle
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.SectionTitle
import kotlinx.coroutines.launch

    private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    // Editor for the community's automod settings, followed by the log of what it caught.
    @Composable
    internal fun AutomodEditor(chat: CommunityChatViewModel, main: AppController) {
        // main.container supplies the language choice for every caption and the API client used by
        // both requests.
        val appViewModel = main.container
        val api = appViewModel.apiClient.api
        val scope = rememberCoroutineScope()
        // Null means the settings have not arrived yet. If the request fails it stays null, so the
        // loading text below keeps showing.
        val automodState = remember { mutableStateOf<CommunityAutomod?>(null) }
        // This baseline is compared against the working copy to decide whether Save is enabled.
        val savedAutomodState = remember { mutableStateOf<CommunityAutomod?>(null) }
        // Stays empty until the log request succeeds. A failed request leaves it empty, so the
        // "Nothing caught yet" text is shown.
        val automodLog = remember { mutableStateOf<List<CommunityAutomodLogEntry>>(emptyList()) }
        // Keyed on chat.communityId, so the settings and log reload whenever that value changes; the
        // same value is passed to both requests.
        LaunchedEffect(chat.communityId) {
            // requireData is called inside runCatching, so an exception it throws also reaches
            // onFailure and becomes a toast in the user's language.
            runCatching { api.communityAutomod(chat.communityId).requireData() }
                .onSuccess { loaded ->
                    automodState.value = loaded
                    // Both holders get the same object here, so Save starts out disabled right
                    // after loading.
                    savedAutomodState.value = loaded
                }.onFailure { main.showToast(it.userFacingMessage(appViewModel.language)) }
            // Runs only after the settings request has finished, whether that request succeeded or
            // not. It has no failure branch.
            runCatching { api.communityAutomodLog(chat.communityId).requireData() }
                .onSuccess { logs -> automodLog.value = logs }
        }
        // run is inline, so this return leaves AutomodEditor itself. Nothing below is composed
        // until the settings are loaded.
        val automod = automodState.value ?: run {
            AppText(appViewModel.pickByLanguage("Загрузка…", "Loading…", "Laden…"), style = AppTypography.bodyMedium)
            return
        }
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Banned words.
            SectionTitle(appViewModel.pickByLanguage("Запрещённые слова", "Banned words", "Verbotene Wörter"))
            // Each callback copies the automod value read in this composition. Every write causes
            // a recomposition, so the next edit builds on the latest copy.
            AppToggle(
                checked = automod.useCommonList,
                onCheckedChange = { automodState.value = automod.copy(useCommonList = it) },
                label = { SwearListLabel(appViewModel) },
            )
            // The list is displayed from automod.words, and edits are written back through
            // rawWords.
            WordList(
                automod.words,
                placeholder = appViewModel.pickByLanguage("Слово или часть слова", "A word or part of one", "Ein Wort oder Wortteil"),
                main = main,
                onChange = { automodState.value = automod.copy(rawWords = it) },
            )
            // Links.
            SectionTitle(appViewModel.pickByLanguage("Ссылки", "Links", "Links"))
            val linkOptions = listOf(
                "allow" to appViewModel.pickByLanguage("Можно", "Allowed", "Erlaubt"),
                "whitelist" to appViewModel.pickByLanguage("Только с разрешённых сайтов", "Only allowed sites", "Nur erlaubte Seiten"),
                "block" to appViewModel.pickByLanguage("Запрещены", "Blocked", "Verboten"),
            )
            ChoiceRow(
                title = appViewModel.pickByLanguage("Кто может", "Who may", "Wer darf"),
                options = linkOptions,
                selected = automod.links,
            ) { automodState.value = automod.copy(links = it) }
            // The allowed-site list appears only in "whitelist" mode. Switching to another mode
            // hides it but leaves rawAllowedDomains in the state.
            if (automod.links == "whitelist") {
                WordList(
                    automod.allowedDomains,
                    placeholder = appViewModel.pickByLanguage("Сайт, например youtube.com", "A site, e.g. youtube.com", "Eine Seite, z. B. youtube.com"),
                    main = main,
                    onChange = { automodState.value = automod.copy(rawAllowedDomains = it) },
                )
            }
            // Keys are hour counts written as strings. "0" turns the newcomer rule off.
            val newcomerOptions = listOf(
                "0" to appViewModel.pickByLanguage("Выкл", "Off", "Aus"),
                "1" to appViewModel.pickByLanguage("1 час", "1 hour", "1 Std."),
                "24" to appViewModel.pickByLanguage("1 день", "1 day", "1 Tag"),
                "72" to appViewModel.pickByLanguage("3 дня", "3 days", "3 Tage"),
                "168" to appViewModel.pickByLanguage("Неделя", "A week", "1 Woche"),
            )
            // The stored number is turned into a string to match a key: for example 72 becomes
            // "72", the "3 days" option. The chosen key is converted back with toInt, which
            // succeeds because every key is a digit string.
            ChoiceRow(
                title = appViewModel.pickByLanguage("Новичкам ссылки нельзя", "No links from newcomers", "Keine Links von Neulingen"),
                options = newcomerOptions,
                selected = automod.newcomerLinkHours.toString(),
            ) { automodState.value = automod.copy(newcomerLinkHours = it.toInt()) }
            // Flood.
            SectionTitle(appViewModel.pickByLanguage("Флуд", "Flood", "Flut"))
            // Keys are message counts. "0" switches the flood check off, and the window row below
            // is then hidden.
            val floodOptions = listOf(
                "0" to appViewModel.pickByLanguage("Выкл", "Off", "Aus"),
                "4" to "4", "6" to "6", "8" to "8", "12" to "12",
            )
            // The title includes the current window, so floodSeconds = 10 reads "Messages in a row
            // within 10 s", even while the window row itself is hidden.
            ChoiceRow(
                title = appViewModel.pickByLanguage(
                    "Сообщений подряд за ${automod.floodSeconds} сек",
                    "Messages in a row within ${automod.floodSeconds} s",
                    "Nachrichten in Folge in ${automod.floodSeconds} s",
                ),
                options = floodOptions,
                selected = automod.floodCount.toString(),
            ) { automodState.value = automod.copy(floodCount = it.toInt()) }
            // The window choice only appears while a flood limit is set.
            if (automod.floodCount > 0) {
                val windowOptions = listOf(
                    "5" to appViewModel.pickByLanguage("5 сек", "5 s", "5 s"),
                    "10" to appViewModel.pickByLanguage("10 сек", "10 s", "10 s"),
                    "30" to appViewModel.pickByLanguage("30 сек", "30 s", "30 s"),
                    "60" to appViewModel.pickByLanguage("60 сек", "60 s", "60 s"),
                )
                ChoiceRow(
                    title = appViewModel.pickByLanguage("Окно", "Window", "Zeitfenster"),
                    options = windowOptions,
                    selected = automod.floodSeconds.toString(),
                ) { automodState.value = automod.copy(floodSeconds = it.toInt()) }
            }
            // Caps.
            AppToggle(
                checked = automod.caps,
                onCheckedChange = { automodState.value = automod.copy(caps = it) },
                label = { CapsLabel(appViewModel) },
            )
            // What happens on a hit.
            SectionTitle(appViewModel.pickByLanguage("Что делать с нарушением", "What happens on a hit", "Was bei einem Verstoß passiert"))
            // The selected string code is stored in action as it is.
            val actionOptions = listOf(
                "delete" to appViewModel.pickByLanguage("Не пропускать", "Block it", "Blockieren"),
                "mute" to appViewModel.pickByLanguage("Не пропускать и мут", "Block and mute", "Blockieren und stumm"),
                "report" to appViewModel.pickByLanguage("Пропустить и пожаловаться", "Let it through and report", "Durchlassen und melden"),
            )
            ChoiceRow(
                title = appViewModel.pickByLanguage("Действие", "Action", "Aktion"),
                options = actionOptions,
                selected = automod.action,
            ) { automodState.value = automod.copy(action = it) }
            // The mute length appears only for the "mute" action. Its keys are minutes, so "1440"
            // is 24 × 60, one day.
            if (automod.action == "mute") {
                val muteOptions = listOf(
                    "5" to appViewModel.pickByLanguage("5 мин", "5 min", "5 Min."),
                    "10" to appViewModel.pickByLanguage("10 мин", "10 min", "10 Min."),
                    "60" to appViewModel.pickByLanguage("1 час", "1 hour", "1 Std."),
                    "1440" to appViewModel.pickByLanguage("1 день", "1 day", "1 Tag"),
                )
                ChoiceRow(
                    title = appViewModel.pickByLanguage("Срок мута", "Mute length", "Stummdauer"),
                    options = muteOptions,
                    selected = automod.muteMinutes.toString(),
                ) { automodState.value = automod.copy(muteMinutes = it.toInt()) }
            }
            // Save.
            AppButton(
                text = appViewModel.pickByLanguage("Сохранить", "Save", "Speichern"),
                onClick = { scope.launch { SaveAutomodAction(api, chat, automod, main, appViewModel, automodState, savedAutomodState).runSuspend(this) } },
                enabled = automod != savedAutomodState.value,
                height = 34.dp,
                role = DisplayRole.Primary,
            )
            // Log.
            SectionTitle(appViewModel.pickByLanguage("Журнал", "Log", "Protokoll"))
            // This message and the entry list below depend on the same list, so exactly one of
            // them shows anything.
            if (automodLog.value.isEmpty()) {
                AppText(
                    text = appViewModel.pickByLanguage(
                        "Пока ничего не поймано.",
                        "Nothing caught yet.",
                        "Noch nichts erwischt.",
                    ),
                    style = AppTypography.bodyMedium,
                )
            }
            // Each log entry becomes its own clipped, tinted card, in the order the list holds
            // them.
            automodLog.value.forEach { entry ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AppAssets.cutSmall)
                        .background(AppColors.brandSky)
                        .padding(7.dp),
                ) {
                    // The name falls back from display name to username to a translated "Deleted
                    // account". ifBlank treats whitespace as blank, so displayName " " and
                    // username "" give "Deleted account".
                    val who = entry.displayName.ifBlank {
                        entry.username.ifBlank {
                            appViewModel.pickByLanguage("Удалённый аккаунт", "Deleted account", "Gelöschtes Konto")
                        }
                    }
                    // Known rule codes are translated. Any other code is shown raw rather than
                    // hidden.
                    val ruleName = when (entry.rule) {
                        "links" -> appViewModel.pickByLanguage("ссылка", "link", "Link")
                        "newcomer_links" -> appViewModel.pickByLanguage("ссылка от новичка", "link from a newcomer", "Link von einem Neuling")
                        "words" -> appViewModel.pickByLanguage("запрещённое слово", "banned word", "verbotenes Wort")
                        "caps" -> appViewModel.pickByLanguage("капс", "caps", "Caps")
                        "flood" -> appViewModel.pickByLanguage("флуд", "flood", "Flut")
                        else -> entry.rule
                    }
                    // The header line is cut to one line, for example "Anna · flood".
                    AppText("$who · $ruleName", style = AppTypography.bodySmall, color = AppColors.paleMint, maxLines = 1)
                    // The excerpt line is left out when blank and otherwise capped at two lines.
                    if (entry.excerpt.isNotBlank()) {
                        AppText(entry.excerpt, style = AppTypography.bodySmall, maxLines = 2)
                    }
                }
            }
        }
    }

/**
 * Caption for the toggle that switches the common swear list on or off, in the user's language.
 */
@Composable
private fun SwearListLabel(appViewModel: AppViewModel) {
    AppText(appViewModel.pickByLanguage("Общий список мата", "The common swear list", "Die allgemeine Schimpfwortliste"), style = AppTypography.bodyMedium)
}

/**
 * Caption for the caps toggle. The example text in capitals shows the kind of message it targets.
 */
@Composable
private fun CapsLabel(appViewModel: AppViewModel) {
    AppText(
        appViewModel.pickByLanguage("Капс (сообщение БОЛЬШИМИ БУКВАМИ)", "Caps (MESSAGES IN CAPITALS)", "Caps (NACHRICHTEN IN GROSSBUCHSTABEN)"),
        style = AppTypography.bodyMedium,
    )
}
