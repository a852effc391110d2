/*
 * Two dialogs for a community chat. The first holds the fields of a new event in remembered state,
 * turns the typed start time into an ISO instant, and passes the fields and callbacks to
 * NewEventDialogContent. The second builds the management tab list from the user's permissions and
 * tracks which tab is selected. Both draw inside a PkDialog that closes through onClose.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import com.belvalor.desktop.ui.components.PkDialog

/**
 * The same pattern both writes the default start text and parses typed input, so the two must stay
 * in step.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

@Composable
internal fun NewEventDialog(
    chat: CommunityChatViewModel,
    main: AppController,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    val appViewModel = main.container
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // The default start is tomorrow at the current hour with minutes zeroed, so 14:37 gives 14:00
    // the next day. The pattern drops seconds from the text.
    val start = remember { mutableStateOf(LocalDateTime.now().plusDays(1).withMinute(0).format(dateFormatter)) }
    val location = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on the start text, so the text is parsed again only when it changes. An unparseable
    // entry yields null.
    val iso = remember(start.value) { toIsoInstant(start.value) }
    PkDialog(onClose, width = 460.dp) {
        NewEventDialogContent(appViewModel, iso, title, start, location, description, error, scope, chat, onDone, onClose)
    }
}

// Parses a local "dd.MM.yyyy HH:mm" time and returns it as an ISO-8601 instant, or null if it does not parse.
private fun toIsoInstant(value: String): String? {
    return try {
        val parsed = LocalDateTime.parse(value.trim(), dateFormatter)
        // The local time is read in the system default zone, and Instant.toString prints it in UTC
        // with a Z suffix.
        parsed.atZone(java.time.ZoneId.systemDefault()).toInstant().toString()
    } catch (_: DateTimeParseException) {
        null
    }
}

@Composable
fun CommunityManageDialog(
    chat: CommunityChatViewModel,
    main: AppController,
    onClose: () -> Unit,
) {
    val appViewModel = main.container
    // Tabs are added in a fixed order, and only those whose check passes appear.
    val tabs = buildList {
        if (chat.hasPermission("edit_profile")) {
            add(SettingsSection.Profile to appViewModel.pickByLanguage("Профиль", "Profile", "Profil"))
        }
        // A null community or a false flag leaves out the Rights tab.
        if (chat.community?.managedByMe == true) {
            add(SettingsSection.Rights to appViewModel.pickByLanguage("Права", "Rights", "Rechte"))
        }
        if (chat.hasPermission("create_invites") ||
            chat.hasPermission("manage_invites")
        ) {
            add(SettingsSection.Invites to appViewModel.pickByLanguage("Приглашения", "Invites", "Einladungen"))
        }
        if (chat.hasPermission("manage_requests")) {
            add(SettingsSection.Requests to appViewModel.pickByLanguage("Заявки", "Requests", "Anfragen"))
        }
        if (chat.hasPermission("manage_roles")) {
            add(SettingsSection.Roles to appViewModel.pickByLanguage("Роли", "Roles", "Rollen"))
        }
        if (chat.hasPermission("manage_topics")) {
            add(SettingsSection.Topics to appViewModel.pickByLanguage("Темы", "Topics", "Themen"))
        }
        if (chat.hasPermission("ban_members")) {
            add(SettingsSection.Bans to appViewModel.pickByLanguage("Блокировки", "Bans", "Sperren"))
        }
        if (chat.hasPermission("manage_automod")) {
            add(SettingsSection.Automod to appViewModel.pickByLanguage("Автомодерация", "Automoderation", "Automoderation"))
        }
        if (chat.hasPermission("view_reports")) {
            add(SettingsSection.Reports to appViewModel.pickByLanguage("Жалобы", "Reports", "Meldungen"))
        }
    }
    // The first allowed tab is selected, or Profile if there is none. The value is remembered
    // without a key, so a later change to the tabs does not reset it.
    val selected = remember { mutableStateOf(tabs.firstOrNull()?.first ?: SettingsSection.Profile) }
    PkDialog(onClose, width = 720.dp) {
        manageDialogContent(appViewModel, onClose, tabs, selected, chat, main)
    }
}
