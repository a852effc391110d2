/*
 * Renders the body of a community management dialog inside the caller's column. It shows a header
 * with a localized title and a close button, then a two-pane row of fixed height. The left pane
 * lists the caller-supplied sections and writes the clicked one into sectionState. The right pane
 * reads that same state and shows the matching editor, passing each editor the chat view model and
 * controller. The caller owns sectionState, so it decides the initial section and keeps the
 * selection across recompositions.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import java.time.format.DateTimeFormatter

private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/**
 * The ColumnScope receiver puts the header row and the pane row straight into the caller's Column
 * as siblings. The left list follows the order of sections. The right pane follows sectionState
 * alone, so it can show a section that is not listed.
 */
@Composable
internal fun ColumnScope.manageDialogContent(
    viewModel: AppViewModel,
    onClose: () -> Unit,
    sections: List<Pair<SettingsSection, String>>,
    sectionState: MutableState<SettingsSection>,
    chatViewModel: CommunityChatViewModel,
    controller: AppController,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // pickByLanguage receives the Russian, English and German strings in that order.
        // weight(1f) lets the title take all free width, which pushes the close button to the
        // right edge.
        AppText(viewModel.pickByLanguage("Управление", "Manage", "Verwalten"), AppTypography.headlineMedium, Modifier.weight(1f))
        AppIconButton(AppIcons.close, viewModel.pickByLanguage("Закрыть", "Close", "Schließen"), onClick = onClose, iconSize = 32.dp)
    }
    // Section list on the left, the selected section's editor on the right.
    Row(
        Modifier.fillMaxWidth().height(480.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The list is a fixed 150dp wide, and each title is cut to one line, so long titles never
        // widen the list.
        Column(Modifier.width(150.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            sections.forEach { (section, title) ->
                val active = section == sectionState.value
                // The active entry gets an amber background at 12% alpha and amber text. Every
                // other entry has a transparent background and mint text.
                AppText(
                    title,
                    AppTypography.bodyMedium,
                    Modifier
                        .fillMaxWidth()
                        .clip(AppAssets.cutSmall)
                        .background(if (active) AppColors.warningAmber.copy(0.12f) else Color.Transparent)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickable(remember { MutableInteractionSource() }, indication = null) {
                            // The interaction source is remembered per entry, and indication is
                            // null, so clicks show no ripple. The only visual response is the
                            // highlight that follows the state change.
                            sectionState.value = section
                        }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    if (active) AppColors.warningAmber else AppColors.paleMint,
                    maxLines = 1,
                )
            }
        }
        // A 1dp divider that fills the row's 480dp height.
        Box(Modifier.width(1.dp).fillMaxHeight().background(AppColors.whiteOverlay8))
        // The editor pane takes all width left after the list and divider. It scrolls vertically,
        // so editors taller than 480dp stay reachable.
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each branch passes the same view model and controller. Switching sections swaps the
            // whole pane content.
            when (sectionState.value) {
                SettingsSection.Profile -> profileEditor(chatViewModel, controller)
                SettingsSection.Rights -> RightsEditor(chatViewModel, controller)
                SettingsSection.Invites -> InvitesEditor(chatViewModel, controller)
                SettingsSection.Requests -> RequestsEditor(chatViewModel, controller)
                SettingsSection.Roles -> RolesEditor(chatViewModel, controller)
                SettingsSection.Topics -> TopicsEditor(chatViewModel, controller)
                SettingsSection.Bans -> BansEditor(chatViewModel, controller)
                SettingsSection.Automod -> AutomodEditor(chatViewModel, controller)
                SettingsSection.Reports -> CommunityReportsPane(chatViewModel, controller)
            }
        }
    }
}
