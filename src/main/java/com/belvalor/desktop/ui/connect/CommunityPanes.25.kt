/*
 * Compose editors for a community's moderation settings: the topic list, the ban list and the
 * automod filters, each talking to the API client from the app container. Topics and bans act at
 * once: clicking a chip calls delete or unban and then refreshes the data. Automod is edited
 * offline in a local draft, replaced field by field through copy(), and sent in one request by the
 * save button. Small helpers render word lists, choice chips and capped text and number inputs
 * that feed these drafts. UI strings are passed to pickByLanguage as Russian, English and German,
 * in that order.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.servers.FilterChip
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.CommunityAutomod
import com.belvalor.shared.data.network.CommunityBan
import com.belvalor.shared.data.network.requireData
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/**
 * Lists the community's topics as chips, where clicking a chip deletes that topic. Below them is a
 * form that creates a topic from a title and an admins-only switch. Both actions call
 * chatViewModel.refresh() so the list reflects the server.
 */
@Composable
private fun TopicsEditor(chatViewModel: CommunityChatViewModel, appController: AppController) {
    val api = appController.container.apiClient.api
    val appViewModel = appController.container
    val scope = rememberCoroutineScope()
    var topicTitle by remember { mutableStateOf("") }
    var adminsOnly by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // chatViewModel.topics is read from the view model on each recomposition, so the chips
        // follow whatever the last refresh loaded.
        for (topic in chatViewModel.topics) {
            FilterChip(topic.title, false, {
                scope.launch {
                    runCatching {
                        api.deleteCommunityTopic(chatViewModel.communityId, topic.id).requireData()
                    }
                    // The refresh runs after the delete call whether it succeeded or threw,
                    // because runCatching swallows the exception here.
                    chatViewModel.refresh()
                }
            })
        }
        AutomodTextField(
            label = topicTitle,
            value = topicTitle,
            onValueChange = { topicTitle = it }
        )
        ListItem(
            headlineContent = {
                AppText(
                    appViewModel.pickByLanguage("Пишут только админы", "Only admins write", "Nur Admins schreiben"),
                    color = AppColors.successGreen,
                    style = AppTypography.bodySmall
                )
            },
            trailingContent = {
                Switch(checked = adminsOnly, onCheckedChange = { adminsOnly = it })
            }
        )
        // The button stays disabled while the title is blank, so a title made only of whitespace
        // cannot be sent. The title is trimmed before it is sent.
        OutlinedButton(
            onClick = {
                scope.launch {
                    runCatching {
                        api.createCommunityTopic(chatViewModel.communityId, topicTitle.trim(), adminsOnly)
                            .requireData()
                    }.onFailure { appController.showToast(normalizeCommunityError(it)) }
                    // The title is cleared and the topics refreshed after either outcome; on
                    // failure a toast has already shown the normalized error.
                    topicTitle = ""
                    chatViewModel.refresh()
                }
            },
            enabled = topicTitle.isNotBlank()
        ) { AppText("+", color = AppColors.successGreen, style = AppTypography.bodySmall) }
    }
}

/**
 * Loads the community's bans into local state and shows each banned user as a chip; clicking a
 * chip unbans that user and reloads the list.
 */
@Composable
private fun BansEditor(chatViewModel: CommunityChatViewModel, appController: AppController) {
    val api = appController.container.apiClient.api
    val appViewModel = appController.container
    val scope = rememberCoroutineScope()
    var bans by remember { mutableStateOf<List<CommunityBan>>(emptyList()) }
    // Stays false only until the first reload finishes, and it is never reset, so later reloads
    // show no spinner.
    var loaded by remember { mutableStateOf(false) }

    // Keeps the previous list when the request fails; the pane counts as loaded either way.
    suspend fun reload() {
        runCatching { api.communityBans(chatViewModel.communityId).requireData() }
            .onSuccess { bans = it }
        loaded = true
    }

    // Keyed on communityId, so the ban list is fetched on first composition and again whenever the
    // pane is shown for another community.
    LaunchedEffect(chatViewModel.communityId) { reload() }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (!loaded) {
            CircularProgressIndicator()
        }
        for (ban in bans) {
            FilterChip(ban.userName, false, {
                scope.launch {
                    runCatching {
                        api.unbanCommunityMember(chatViewModel.communityId, ban.userId).requireData()
                    }.onSuccess {
                        appController.showToast(appViewModel.pickByLanguage("Бан снят", "Ban lifted", "Bann aufgehoben"))
                    }.onFailure { appController.showToast(normalizeCommunityError(it)) }
                    // Reloading after both success and failure keeps the chips in step with the
                    // server even when the unban call fails.
                    reload()
                }
            })
        }
    }
}

/**
 * Renders a titled, wrapping row of chips from (value, label) pairs. A chip shows as selected when
 * its value equals selected, and clicking it passes that value, not the label, to onSelect.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceRow(
    title: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AppText(title, color = AppColors.successGreen, style = AppTypography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for ((value, label) in options) {
                FilterChip(label, selected == value, { onSelect(value) })
            }
        }
    }
}

/**
 * Edits a list of words without holding it: every add or remove builds a new list and hands it to
 * onChange, and the caller owns the stored list.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WordList(
    items: List<String>,
    placeholder: String,
    appController: AppController,
    onChange: (List<String>) -> Unit
) {
    // Holds only the text being typed; it is capped at 64 characters as it is entered.
    var input by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it.take(64) },
                placeholder = { AppText(placeholder, color = AppColors.successGreen, style = AppTypography.bodySmall) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    if (input.isNotBlank()) {
                        // Adding trims the input and applies distinct(), so a duplicate is dropped
                        // and the original order is kept. For example, items ["spam"] plus input "
                        // spam " gives "spam", and the list stays ["spam"].
                        onChange((items + input.trim()).distinct())
                        input = ""
                    }
                }),
                modifier = Modifier.weight(1f)
            )
            // Performs the same add as the Done key; the blank check comes from enabled, so this
            // path needs no isNotBlank test.
            OutlinedButton(
                onClick = {
                    onChange((items + input.trim()).distinct())
                    input = ""
                },
                enabled = input.isNotBlank()
            ) { AppText("+", color = AppColors.successGreen, style = AppTypography.bodySmall) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (word in items) {
                // items - word removes the first matching entry, which is the only one because
                // adds go through distinct().
                FilterChip(word, false, { onChange(items - word) })
            }
        }
    }
}

// ── Автомодерация ─────────────────────────────────────────────────

@Composable
private fun AutomodEditor(
    chatViewModel: CommunityChatViewModel,
    appController: AppController,
    appViewModel: AppViewModel
) {
    // Edits the community's automod settings. Each control replaces automodDraft with a copy of
    // the current snapshot that changes one field. Nothing reaches the server until the save
    // button is pressed.
    val api = appController.container.apiClient.api
    val scope = rememberCoroutineScope()
    // Null until the fetch succeeds; if the fetch fails it stays null and the editor renders
    // nothing.
    var automodDraft by remember { mutableStateOf<CommunityAutomod?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Keyed on communityId, so switching communities fetches that community's settings into the
    // draft.
    LaunchedEffect(chatViewModel.communityId) {
        runCatching { api.communityAutomod(chatViewModel.communityId).requireData() }
            .onSuccess { automodDraft = it }
    }

    // Nothing to edit until the settings are loaded.
    val automod = automodDraft ?: return

    ListItem(
        headlineContent = {
            AppText(
                appViewModel.pickByLanguage("Общий список ругательств", "Common swear list", "Allgemeine Schimpfwortliste"),
                color = AppColors.successGreen,
                style = AppTypography.bodySmall
            )
        },
        trailingContent = {
            Switch(
                checked = automod.commonSwearList,
                onCheckedChange = { automodDraft = automod.copy(commonSwearList = it) }
            )
        }
    )
    // Banned words and blocked user mentions both use WordList, so entries are trimmed, kept free
    // of duplicates and capped at 64 characters.
    WordList(
        items = automod.bannedWords,
        placeholder = appViewModel.pickByLanguage("Запрещённые слова", "Banned words", "Verbotene Wörter"),
        appController = appController,
        onChange = { automodDraft = automod.copy(bannedWords = it) }
    )
    AutomodTextField(
        label = appViewModel.pickByLanguage("Нельзя упоминать роль", "Blocked role mention", "Verbotene Rollenerwähnung"),
        value = automod.blockedRolePing,
        onValueChange = { automodDraft = automod.copy(blockedRolePing = it) }
    )
    WordList(
        items = automod.blockedUserPings,
        placeholder = appViewModel.pickByLanguage("Нельзя упоминать пользователей", "Blocked user mentions", "Verbotene Benutzererwähnungen"),
        appController = appController,
        onChange = { automodDraft = automod.copy(blockedUserPings = it) }
    )

    // toInt() cannot fail here, because AutomodNumberField only passes on one to four digits. Each
    // number therefore stays between 0 and 9999.
    AutomodNumberField(
        label = appViewModel.pickByLanguage("Макс. упоминаний в сообщении", "Max mentions per message", "Max. Erwähnungen pro Nachricht"),
        value = automod.maxMentions.toString(),
        onValueChange = { automodDraft = automod.copy(maxMentions = it.toInt()) }
    )
    AutomodNumberField(
        label = appViewModel.pickByLanguage("Макс. ссылок в сообщении", "Max links per message", "Max. Links pro Nachricht"),
        value = automod.maxLinks.toString(),
        onValueChange = { automodDraft = automod.copy(maxLinks = it.toInt()) }
    )
    AutomodNumberField(
        label = appViewModel.pickByLanguage("Макс. длина сообщения", "Max message length", "Max. Nachrichtenlänge"),
        value = automod.maxMessageLength.toString(),
        onValueChange = { automodDraft = automod.copy(maxMessageLength = it.toInt()) }
    )

    ListItem(
        headlineContent = {
            AppText(
                appViewModel.pickByLanguage(
                    "Капс (сообщение БОЛЬШИМИ БУКВАМИ)",
                    "Caps (MESSAGES IN CAPITALS)",
                    "Caps (NACHRICHTEN IN GROSSBUCHSTABEN)"
                ),
                color = AppColors.successGreen,
                style = AppTypography.bodySmall
            )
        },
        trailingContent = {
            Switch(
                checked = automod.capsFilter,
                onCheckedChange = { automodDraft = automod.copy(capsFilter = it) }
            )
        }
    )
    AutomodTextField(
        label = appViewModel.pickByLanguage("Действие при капсе", "Caps action", "Aktion bei Caps"),
        value = automod.capsAction,
        onValueChange = { automodDraft = automod.copy(capsAction = it) }
    )
    AutomodNumberField(
        label = appViewModel.pickByLanguage("Доля капса, %", "Caps share, %", "Großbuchstabenanteil, %"),
        value = automod.capsPercent.toString(),
        onValueChange = { automodDraft = automod.copy(capsPercent = it.toInt()) }
    )

    // Sends the whole draft as it stood at the last recomposition. busy disables the button until
    // the request finishes, which prevents overlapping saves.
    OutlinedButton(
        onClick = {
            scope.launch {
                busy = true
                runCatching {
                    // On success the draft is replaced by the server's response, so any value the
                    // server changes shows up in the fields.
                    automodDraft = api.setCommunityAutomod(chatViewModel.communityId, automod).requireData()
                    appController.showToast(
                        appViewModel.pickByLanguage("Автомодерация сохранена", "Automod saved", "Automod gespeichert")
                    )
                    chatViewModel.refresh()
                }.onFailure { appController.showToast(normalizeCommunityError(it)) }
                // busy is reset after both success and failure, because onFailure handles the
                // exception and execution continues.
                busy = false
            }
        },
        enabled = !busy
    ) {
        AppText(
            appViewModel.pickByLanguage("Сохранить фильтры", "Save filters", "Filter speichern"),
            color = AppColors.successGreen,
            style = AppTypography.bodySmall
        )
    }
}

/**
 * Keeps only digits, caps them at four and turns an empty result into "0". For example, "12a3"
 * becomes "123", "12345" becomes "1234" and "" becomes "0". Leading zeros disappear once the
 * caller stores the value as an Int and renders it again.
 */
@Composable
private fun AutomodNumberField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter { char -> char.isDigit() }.take(4).ifEmpty { "0" }) },
        label = { AppText(label, color = AppColors.successGreen, style = AppTypography.bodySmall) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * A single-line, full-width field that truncates any input to its first 64 characters before
 * passing it on.
 */
@Composable
private fun AutomodTextField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.take(64)) },
        label = { AppText(label, color = AppColors.successGreen, style = AppTypography.bodySmall) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
