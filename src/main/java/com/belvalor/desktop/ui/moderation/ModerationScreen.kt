/*
 * Draws the moderation page as a row of section chips over one lazy list whose rows depend on the
 * section selected in controller.moderation. The screen keeps the shared note and each section's
 * form fields in remembered local state and passes them into the moderation calls. Lists,
 * selection, busy and error state are read from the moderation object. Changing the section or the
 * report status filter triggers refresh, and the trailing callbacks passed to several actions
 * clear the form fields. statsLines flattens the admin statistics into localized "label: value"
 * lines for the stats section.
 */
package com.belvalor.desktop.ui.moderation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.moderation.ModerationSection
import com.belvalor.desktop.app.moderation.PunishmentType
import com.belvalor.desktop.app.moderation.ReportFilter
import com.belvalor.desktop.ui.common.ErrorCard
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.CheckboxRow
import com.belvalor.desktop.ui.components.SectionTitle
import com.belvalor.desktop.ui.components.paneBackground
import com.belvalor.desktop.ui.servers.FilterChip
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.AdminStats
import com.belvalor.shared.data.network.AdminStatsCounter
import com.belvalor.shared.data.network.ModerationReport

/** The moderators' page: one [ModerationSection] at a time over ModerationViewModel. */
@Composable
fun ModerationScreen(controller: AppController) {
    // vm supplies the moderation data and actions, and app supplies the language-dependent labels.
    val vm = controller.moderation
    val app = controller.container
    // Runs on first composition and again whenever the section or the report status changes, so
    // picking either chip reloads the data behind it.
    LaunchedEffect(vm.reportCategory, vm.reportStatus) { vm.refresh() }
    // The note is the reason for reviews, freezes, deletions, punishments, username bans, content
    // rejections and appeal decisions, in whichever section is open. It is kept when switching
    // sections.
    var note by remember { mutableStateOf("") }
    var userId by remember { mutableStateOf("") }
    // The duration starts at "24" and stays text until the punish button parses it.
    var hours by remember { mutableStateOf("24") }
    // The punishment type chosen among the PunishmentType chips; Ban is the default.
    var type by remember { mutableStateOf(PunishmentType.Ban) }
    var title by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    // The report whose target is being banned. A non-null value shows the reason dialog, and
    // dismissing the dialog resets it to null.
    var banning by remember { mutableStateOf<ModerationReport?>(null) }
    banning?.let { report ->
        ReasonDialog(app.pickByLanguage("Бан автора", "Ban the target", "Ziel sperren"), app.pickByLanguage("Забанить", "Ban", "Sperren"), true, controller, { banning = null }) { reason, hours ->
            vm.banReportTarget(report, reason, hours)
        }
    }
    Column(Modifier.fillMaxSize().paneBackground().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AppText(app.pickByLanguage("Модерация", "Moderation", "Moderation"), AppTypography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The sections offered depend on whether the moderator is an admin; a chip sets
            // reportCategory, which the effect above reacts to.
            ReportFilter.sections(vm.isAdmin).forEach { section ->
                FilterChip(section.name, vm.reportCategory == section) { vm.reportCategory = section }
            }
        }
        // While errorMessage is set, an error card is shown and its retry calls refresh.
        vm.errorMessage?.let { ErrorCard(it, controller, vm::refresh) }
        AppTextField(note, { note = it }, app.pickByLanguage("Причина / заметка", "Reason / note", "Grund / Notiz"), Modifier.fillMaxWidth())
        // The list takes the remaining height by weight, so the chips and note field stay fixed
        // above it.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            when (vm.reportCategory) {
                ModerationSection.Reports -> {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Choosing a status changes reportStatus, and the effect above then
                            // reloads the reports.
                            listOf("pending", "resolved", "rejected").forEach { status ->
                                FilterChip(status, vm.reportStatus == status) { vm.reportStatus = status }
                            }
                            // The bulk buttons pass only the new status; the reports they concern
                            // are whatever the checkboxes below put in vm.selectedIds.
                            AppTextButton(app.pickByLanguage("Решить выбранные", "Resolve selected", "Auswahl erledigen"), { vm.bulkReviewReports("resolved") })
                            AppTextButton(app.pickByLanguage("Отклонить выбранные", "Reject selected", "Auswahl ablehnen"), { vm.bulkReviewReports("rejected") })
                        }
                    }
                    // A list not yet loaded is null and renders no rows.
                    val reports = vm.reports.orEmpty()
                    items(reports.size) { i ->
                        val report = reports[i]
                        Column {
                            // Checking adds the report id to the selection and unchecking removes
                            // it.
                            CheckboxRow(report.id in vm.selectedIds, { vm.selectedIds = if (it) vm.selectedIds + report.id else vm.selectedIds - report.id }) {
                                AppText("${report.targetType} ${report.targetId} · ${report.reasons.joinToString()} · ${report.status}")
                            }
                            // The reporter's comment line appears only when the comment is not
                            // blank.
                            if (report.comment.isNotBlank()) AppText(report.comment, AppTypography.bodySmall)
                            AppText("${report.reporterUsername} · ${report.createdAt}", AppTypography.bodySmall)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Every action in this row passes the current note, except Ban,
                                // which opens the reason dialog instead of acting at once.
                                AppTextButton(app.pickByLanguage("Решено", "Resolve", "Erledigt"), { vm.reviewReport(report, "resolved", note) })
                                AppTextButton(app.pickByLanguage("Отклонить", "Reject", "Ablehnen"), { vm.reviewReport(report, "rejected", note) })
                                AppTextButton(app.pickByLanguage("Заморозить", "Freeze", "Einfrieren"), { vm.freezeAndResolve(report, note) })
                                AppTextButton(app.pickByLanguage("Бан", "Ban", "Sperren"), { banning = report })
                                AppTextButton(app.pickByLanguage("Удалить", "Delete", "Löschen"), { vm.deleteTargetAndResolve(report, note) })
                            }
                        }
                    }
                }
                // Both sections share the punishment form, and only the list beneath it differs.
                ModerationSection.Punishments, ModerationSection.Active -> {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            SectionTitle(app.pickByLanguage("Наказать", "Punish", "Bestrafen"))
                            AppTextField(userId, { userId = it }, app.pickByLanguage("ID пользователя", "User id", "Benutzer-ID"), Modifier.fillMaxWidth())
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // One chip for each PunishmentType entry, with the current type
                                // marked as selected.
                                PunishmentType.entries.forEach { FilterChip(it.name, type == it) { type = it } }
                            }
                            // The hours field appears only for types that need a duration.
                            if (type.needsDuration) AppTextField(hours, { hours = it }, app.pickByLanguage("Часов", "Hours", "Stunden"))
                            AppButton(app.pickByLanguage("Наказать", "Punish", "Bestrafen"), {
                                // Hours are trimmed and parsed. Null is sent for types without a
                                // duration and for blank text, and the trailing callback clears
                                // the user id.
                                vm.punishTarget(type, userId, note, if (type.needsDuration) hours.trim().toLongOrNull() else null) { userId = "" }
                            }, enabled = !vm.busy && (!type.needsDuration || hours.isBlank() || hours.trim().toLongOrNull() != null))
                        }
                    }
                    // Punishments shows the log of actions, and Active shows current punishments,
                    // each with a lift button.
                    if (vm.reportCategory == ModerationSection.Punishments) {
                        val list = vm.punishments.orEmpty()
                        items(list.size) { i ->
                            val p = list[i]
                            // A reversed entry gets an arrow followed by the time it was reversed.
                            AppText("${p.actionType} ${p.targetUsername} · ${p.reason} · ${p.createdAt}" + (p.reversedAt?.let { " · ↩ $it" } ?: ""))
                        }
                    } else {
                        val list = vm.activePunishments.orEmpty()
                        items(list.size) { i ->
                            val p = list[i]
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // A punishment with no end time shows as ∞.
                                AppText("${p.kind} ${p.username} · ${p.reason} · ${p.until ?: "∞"}", modifier = Modifier.weight(1f))
                                AppTextButton(app.pickByLanguage("Снять", "Lift", "Aufheben"), { vm.liftPunishment(p) })
                            }
                            // Appeal controls appear only while the appeal status is "pending",
                            // and they decide it through decideFreeze.
                            if (p.appealStatus == "pending") Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                AppText(p.appealText.orEmpty(), AppTypography.bodySmall, Modifier.weight(1f))
                                AppTextButton(app.pickByLanguage("Одобрить", "Approve", "Annehmen"), { vm.decideFreeze(p, true) })
                                AppTextButton(app.pickByLanguage("Отклонить", "Deny", "Ablehnen"), { vm.decideFreeze(p, false) })
                            }
                        }
                    }
                }
                ModerationSection.Announcement -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        AppTextField(title, { title = it }, app.pickByLanguage("Заголовок", "Title", "Titel"), Modifier.fillMaxWidth())
                        AppTextField(message, { message = it }, app.pickByLanguage("Текст", "Text", "Text"), Modifier.fillMaxWidth())
                        AppTextField(url, { url = it }, app.pickByLanguage("Ссылка кнопки", "Button link", "Button-Link"), Modifier.fillMaxWidth())
                        AppTextField(label, { label = it }, app.pickByLanguage("Текст кнопки", "Button text", "Button-Text"), Modifier.fillMaxWidth())
                        AppButton(app.pickByLanguage("Отправить", "Send", "Senden"), {
                            // The callback clears all four fields. Only the message must be
                            // non-blank, so the title and the button link and text may be left
                            // empty.
                            vm.sendAnnouncement(title, message, url, label) { title = ""; message = ""; url = ""; label = "" }
                        }, enabled = !vm.busy && message.isNotBlank())
                    }
                }
                ModerationSection.Usernames -> {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            AppTextField(username, { username = it }, app.pickByLanguage("Ник", "Username", "Benutzername"), Modifier.weight(1f))
                            // The shared note goes in as the second argument, and the callback
                            // clears the name field.
                            AppButton(app.pickByLanguage("Запретить", "Ban", "Sperren"), { vm.banUsername(username, note, "") { username = "" } }, enabled = !vm.busy)
                        }
                    }
                    val list = vm.bannedUsernames.orEmpty()
                    items(list.size) { i ->
                        val banned = list[i]
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            AppText("@${banned.username} · ${banned.reason}", modifier = Modifier.weight(1f))
                            AppTextButton(app.pickByLanguage("Разрешить", "Allow", "Erlauben"), { vm.unbanUsername(banned.username) })
                        }
                    }
                }
                ModerationSection.Content -> {
                    val list = vm.contentItems.orEmpty()
                    items(list.size) { i ->
                        val item = list[i]
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Joins the non-blank fields with dots, so a missing field leaves no
                            // empty gap; approving needs no note, but rejecting passes it.
                            AppText(listOf(item.kind, item.title, item.version, item.category, item.getAuthorOrEmpty().username, item.url).filter { it.isNotBlank() }.joinToString(" · "), AppTypography.bodySmall, Modifier.weight(1f), maxLines = 2)
                            AppTextButton(app.pickByLanguage("Одобрить", "Approve", "Freigeben"), { vm.approveContent(item) })
                            AppTextButton(app.pickByLanguage("Отклонить", "Reject", "Ablehnen"), { vm.rejectContent(item, note) })
                        }
                    }
                }
                ModerationSection.Appeals -> {
                    val list = vm.appeals.orEmpty()
                    items(list.size) { i ->
                        val appeal = list[i]
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Null fields are dropped first and blank ones next, then the rest are
                            // joined.
                            AppText(listOfNotNull(appeal.displayName, appeal.username, appeal.banReason, appeal.bannedUntil, appeal.appealText, appeal.status).filter { it.isNotBlank() }.joinToString(" · "), AppTypography.bodySmall, Modifier.weight(1f), maxLines = 2)
                            AppTextButton(app.pickByLanguage("Одобрить", "Approve", "Annehmen"), { vm.decideAppeal(appeal, true, note) })
                            AppTextButton(app.pickByLanguage("Отклонить", "Deny", "Ablehnen"), { vm.decideAppeal(appeal, false, note) })
                        }
                    }
                }
                ModerationSection.Users -> {
                    val list = vm.staffUsers.orEmpty()
                    items(list.size) { i ->
                        val user = list[i]
                        // A banned or frozen mark is added only when the matching flag is set.
                        val marks = listOfNotNull(
                            app.pickByLanguage("забанен", "banned", "gesperrt").takeIf { user.banned },
                            app.pickByLanguage("заморожен", "frozen", "eingefroren").takeIf { user.frozen },
                        )
                        // Lets the moderator select and copy the line, for example to take the
                        // user id.
                        SelectionContainer {
                            AppText((listOf(user.displayName, user.username, user.role, user.createdAt, user.userId) + marks).filter { it.isNotBlank() }.joinToString(" · "), AppTypography.bodySmall, maxLines = 2)
                        }
                    }
                }
                ModerationSection.Stats -> {
                    // No rows appear until the stats are loaded.
                    val lines = vm.stats?.let { statsLines(it, app) }.orEmpty()
                    items(lines.size) { i -> AppText(lines[i], AppTypography.bodySmall) }
                }
            }
        }
    }
}

/** The admin's stats as label: value lines. */
private fun statsLines(stats: AdminStats, app: AppViewModel): List<String> {
    // Formats one counter as the total, the period count labelled with the range text, and the
    // previous count: total 10, period 3 and previous 2 give "total 10 · (range) 3 · before 2" in
    // English.
    fun counter(c: AdminStatsCounter) =
        "${app.pickByLanguage("всего", "total", "gesamt")} ${c.total} · ${stats.range} ${c.period} · ${app.pickByLanguage("прежде", "before", "davor")} ${c.previous}"
    // Fixed lines come first, then one per named counter, stream minutes, one per series bucket,
    // then countries and versions joined as "key count" with commas. The final map turns each pair
    // into "label: value".
    return listOf(
        app.pickByLanguage("Период", "Range", "Zeitraum") to stats.range,
        app.pickByLanguage("Создано", "Generated", "Erstellt") to stats.generatedAt,
        app.pickByLanguage("С", "Since", "Seit") to stats.since.orEmpty(),
        app.pickByLanguage("Запуск", "Launched", "Start") to stats.launchedAt.orEmpty(),
        app.pickByLanguage("В эфире", "Live now", "Jetzt live") to "${stats.liveNow}",
        app.pickByLanguage("Активные", "Active", "Aktiv") to stats.active.run {
            // The four active-user counts share one value.
            app.pickByLanguage("сейчас $now · день $day · неделя $week · месяц $month", "now $now · day $day · week $week · month $month", "jetzt $now · Tag $day · Woche $week · Monat $month")
        },
    ).plus(stats.counters.map { (name, c) -> name to counter(c) })
        .plus(app.pickByLanguage("минуты эфиров", "stream minutes", "Streamminuten") to counter(stats.streamMinutes))
        .plus(stats.series.map { "${stats.bucket} ${it.date}" to "users ${it.newUsers} · posts ${it.posts} · messages ${it.messages} · streams ${it.streams}" })
        .plus(app.pickByLanguage("Страны", "Countries", "Länder") to stats.countries.joinToString { "${it.key} ${it.count}" })
        .plus(app.pickByLanguage("Версии", "Versions", "Versionen") to stats.versions.joinToString { "${it.key} ${it.count}" })
        .map { (label, value) -> "$label: $value" }
}
