/*
 * Turns community permission keys into readable labels in Russian, English or German, and draws a
 * titled row of single-choice chips. permissionLabel is a plain lookup from key to label.
 * ChoiceRow keeps no state of its own: the caller owns the selected key and must pass the new
 * value back in after onSelect, or the chip highlight will not move.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppTypography
import java.time.format.DateTimeFormatter

/**
 * Formats as two-digit day, month, four-digit year, then 24-hour hours and minutes, separated by
 * dots, a space and a colon.
 */
private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/**
 * Each known key passes its Russian, English and German text, in that order, to pickByLanguage on
 * main.container. Any key not listed, including an empty string, is returned unchanged, so a new
 * permission still shows as its raw key.
 */
@Composable
internal fun permissionLabel(key: String, main: AppController): String {
    val i18n = main.container
    return when (key) {
        "view_reports" -> i18n.pickByLanguage("Разбирать жалобы", "Handle reports", "Meldungen bearbeiten")
        "delete_messages" -> i18n.pickByLanguage("Удалять чужие сообщения", "Delete others' messages", "Fremde Nachrichten löschen")
        "pin_messages" -> i18n.pickByLanguage("Закреплять сообщения", "Pin messages", "Nachrichten anpinnen")
        "mute_members" -> i18n.pickByLanguage("Мутить участников", "Mute members", "Mitglieder stummschalten")
        "kick_members" -> i18n.pickByLanguage("Исключать участников", "Kick members", "Mitglieder entfernen")
        "ban_members" -> i18n.pickByLanguage("Блокировать участников", "Ban members", "Mitglieder sperren")
        "add_members" -> i18n.pickByLanguage("Добавлять участников", "Add members", "Mitglieder hinzufügen")
        "manage_roles" -> i18n.pickByLanguage("Управлять ролями", "Manage roles", "Rollen verwalten")
        "edit_profile" -> i18n.pickByLanguage("Менять профиль сообщества", "Edit the community profile", "Community-Profil bearbeiten")
        "manage_requests" -> i18n.pickByLanguage("Принимать заявки", "Approve join requests", "Beitrittsanfragen annehmen")
        "manage_invites" -> i18n.pickByLanguage("Управлять приглашениями", "Manage invites", "Einladungen verwalten")
        "create_invites" -> i18n.pickByLanguage("Создавать приглашения", "Create invites", "Einladungen erstellen")
        "manage_automod" -> i18n.pickByLanguage("Настраивать автомодерацию", "Set up automoderation", "Automoderation einrichten")
        "link_world" -> i18n.pickByLanguage("Привязывать к миру Minecraft", "Tie to a Minecraft world", "Mit einer Minecraft-Welt verknüpfen")
        "send_text" -> i18n.pickByLanguage("Писать сообщения", "Send messages", "Nachrichten senden")
        "send_voice" -> i18n.pickByLanguage("Отправлять голосовые", "Send voice messages", "Sprachnachrichten senden")
        "send_photos" -> i18n.pickByLanguage("Отправлять фото", "Send photos", "Fotos senden")
        "send_videos" -> i18n.pickByLanguage("Отправлять видео", "Send videos", "Videos senden")
        "send_gifs" -> i18n.pickByLanguage("Отправлять GIF", "Send GIFs", "GIFs senden")
        "post_channel" -> i18n.pickByLanguage("Публиковать в канал", "Post to the channel", "Im Kanal posten")
        "voice_join" -> i18n.pickByLanguage("Заходить в голосовые", "Join voice channels", "Sprachkanälen beitreten")
        "voice_speak" -> i18n.pickByLanguage("Говорить в голосовых", "Speak in voice channels", "In Sprachkanälen sprechen")
        "manage_voice" -> i18n.pickByLanguage("Управлять голосом: каналы, микрофоны, запреты", "Manage voice: channels, microphones, bans", "Sprache verwalten: Kanäle, Mikrofone, Sperren")
        "manage_topics" -> i18n.pickByLanguage("Управлять темами", "Manage topics", "Themen verwalten")
        "manage_events" -> i18n.pickByLanguage("Управлять событиями", "Manage events", "Events verwalten")
        else -> key
    }
}

/**
 * Each option pairs a key (first) with a display label (second). The chip whose key equals
 * selected is drawn as selected. If no key matches, no chip is selected. If keys repeat, every
 * chip with that key is selected.
 */
@Composable
internal fun ChoiceRow(title: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // The title sits above the chip group as a separate element, so the parent layout decides how
    // it stacks with the row.
    AppText(title, style = AppTypography.labelLarge)
    // FlowRow wraps chips onto further lines when they do not fit, with 5 dp gaps both across and
    // between lines.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // A click reports only the key, never the label, so callers compare and store keys.
        options.forEach { (key, label) ->
            FilterChip(
                selected = selected == key,
                onClick = { onSelect(key) },
                label = { AppText(label) },
            )
        }
    }
}
