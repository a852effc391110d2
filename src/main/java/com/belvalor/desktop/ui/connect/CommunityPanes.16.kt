/*
 * Renders the moderation report list for one community chat. The report list lives in a remembered
 * nullable state: null means it has not loaded yet, and a list means it can be shown. A
 * LaunchedEffect hands that state to loadReports, and the resolve and dismiss buttons pass the
 * same state and coroutine scope to their handlers. Each report card shows the author and
 * reporter, the reasons, the comment, the snapshot messages and either action buttons or the
 * status.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.domain.model.CommunityReport
import com.belvalor.shared.domain.model.ReportSnapshotMessage
import java.time.format.DateTimeFormatter

private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

// Community reports pane: lists the reports; pending ones get resolve and dismiss buttons.
@Composable
internal fun CommunityReportsPane(chat: CommunityChatViewModel, main: AppController) {
    val lang = main.container
    val api: PickleApi = lang.apiClient.api
    val loadScope = rememberCoroutineScope()
    // Starts at null so the loading branch shows first; remember has no key, so the value survives
    // recomposition.
    val reportsState: MutableState<List<CommunityReport>?> = remember { mutableStateOf(null) }
    // Keyed on communityId, so loading reruns when the chat's community changes. Nothing here
    // resets reportsState to null on that change.
    LaunchedEffect(chat.communityId) {
        loadReports(loadScope, api, chat, reportsState, main, lang)
    }
    val reports = reportsState.value
    // The early return from the composable leaves only the loading text on screen.
    if (reports == null) {
        AppText(text = lang.pickByLanguage("Загрузка…", "Loading…", "Laden…"), style = AppTypography.bodyMedium)
        return
    }
    // No return here, so an empty list shows this text followed by an empty Column.
    if (reports.isEmpty()) {
        AppText(text = lang.pickByLanguage("Жалоб нет", "No reports", "Keine Meldungen"), style = AppTypography.bodyMedium)
    }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (report in reports) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppAssets.cutSmall)
                    .background(AppColors.brandSky)
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // ifBlank treats empty or whitespace-only display names as missing: displayName "
                // " with username "u1" gives "u1".
                val author = report.authorDisplayName.ifBlank { report.authorUsername }
                val reporter = report.reporterDisplayName.ifBlank { report.reporterUsername }
                val prefix = lang.pickByLanguage(" · от ", " · from ", " · von ")
                // With author "u1" and reporter "u2", the English label reads "u1 · from u2", cut
                // to one line.
                AppText(text = "$author$prefix$reporter", style = AppTypography.labelLarge, maxLines = 1)
                // A null reasons list prints as an empty line; ["spam", "abuse"] prints "spam,
                // abuse" with joinToString's default separator.
                AppText(text = (report.reasons ?: emptyList<String>()).joinToString(), style = AppTypography.bodySmall)
                if (report.comment.isNotBlank()) AppText(text = report.comment, style = AppTypography.bodyMedium)
                // A missing snapshot yields no lines. Lines flagged as reported are drawn in light
                // red and the surrounding context in green.
                for (line in report.snapshot?.messages ?: emptyList<ReportSnapshotMessage>()) {
                    AppText(
                        text = "${line.senderName}: ${line.text}",
                        style = AppTypography.bodySmall,
                        color = if (line.reported) AppColors.lightRed else AppColors.successGreen,
                    )
                }
                if (report.escalated) AppText(
                    text = lang.pickByLanguage(
                        "Передано модераторам Pickle",
                        "Sent to Pickle's moderators",
                        "An die Pickle-Moderation weitergegeben",
                    ),
                    style = AppTypography.bodySmall,
                    color = AppColors.lightYellow,
                )
                // Buttons appear only for the exact status "pending" on a report that is not
                // escalated. An escalated pending report instead shows the yellow note and the raw
                // text "pending".
                if (report.status == "pending" && !report.escalated) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The pane does not change reportsState itself; it passes the shared
                        // scope, state and this report to resolveReport.
                        AppButton(
                            text = lang.pickByLanguage("Решена", "Resolved", "Erledigt"),
                            onClick = {
                                resolveReport(loadScope, api, chat, report, reportsState, main, lang)
                            },
                            height = 28.dp,
                            compact = true,
                        )
                        // Takes the same arguments as the resolve button but calls dismissReport,
                        // with the secondary display role.
                        AppButton(
                            text = lang.pickByLanguage("Отклонить", "Dismiss", "Abweisen"),
                            onClick = {
                                dismissReport(loadScope, api, chat, report, reportsState, main, lang)
                            },
                            role = DisplayRole.Secondary,
                            height = 28.dp,
                            compact = true,
                        )
                    }
                } else {
                    // Shows the status string as stored, without translation.
                    AppText(text = report.status, style = AppTypography.bodySmall)
                }
            }
        }
    }
}
