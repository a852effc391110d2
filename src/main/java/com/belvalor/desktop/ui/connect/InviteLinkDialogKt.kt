/*
 * Shows a modal dialog that turns a pasted invite reference into opening or joining a community.
 * InviteLinkParser splits the input into a name reference or a code reference. A name is resolved
 * by a community search and opened directly, while a code first fetches an invite preview. Once a
 * preview is stored, the text field gives way to the community name, any ban or inactive warning,
 * and, when allowed, a Join button that accepts the invite with the stored code. The remembered
 * state is shared between composition and the coroutines launched from button clicks, and the busy
 * flag disables the action buttons while a request runs.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.CommunityInvitePreview
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.PkDialog

/**
 * Runs in two steps chosen by preview: null shows the link field and Next, non-null shows the
 * preview and Join. onClose is called after a community is opened, and also by dismissal and the
 * Close button.
 */
@Composable
fun InviteLinkDialog(controller: AppController, onClose: () -> Unit) {
    val viewModel = controller.container
    val api = viewModel.apiClient.api
    val scope = rememberCoroutineScope()
    var linkText = remember { mutableStateOf("") }
    var preview = remember { mutableStateOf<CommunityInvitePreview?>(null) }
    // Holds the invite code taken from the parsed reference, not the raw typed text; the Join step
    // sends this value.
    var inputText = remember { mutableStateOf("") }
    var errorText = remember { mutableStateOf<String?>(null) }
    // Set before each launched request and cleared in its finally block, so Next and Join cannot
    // start a second request while one is pending.
    var busy = remember { mutableStateOf(false) }

    PkDialog(onDismiss = onClose, width = 460.dp) {
        AppText(viewModel.pickByLanguage("Вступить по ссылке", "Join by a link", "Per Link beitreten"), AppTypography.headlineMedium)
        val invitePreview = preview.value
        val value = invitePreview?.community
        if (invitePreview == null) {
            AppTextField(
                value = linkText.value,
                onValueChange = { newValue ->
                    linkText.value = newValue.take(200)
                    errorText.value = null
                },
                label = viewModel.pickByLanguage("Ссылка-приглашение", "Invite link", "Einladungslink"),
                modifier = Modifier.fillMaxWidth(),
                placeholder = "links.example/invite/...",
            )
        } else {
            // If the preview carries no community, this step shows neither a name nor a warning,
            // and the Join button is also withheld, leaving only Close.
            value?.let {
                AppText(it.name, AppTypography.labelLarge)
                // The ban is checked before status, so a banned user sees only the ban message
                // even when the invite is also inactive.
                if (invitePreview.banned) {
                    AppText(
                        text = viewModel.pickByLanguage(
                            "Вы заблокированы в этом сообществе",
                            "You are banned from this community",
                            "Du bist in dieser Community gesperrt",
                        ),
                        style = AppTypography.bodyMedium,
                        color = AppColors.lightRed,
                    )
                } else if (invitePreview.status != "active") {
                    AppText(
                        text = viewModel.pickByLanguage(
                            "Приглашение больше не действует",
                            "This invite is no longer valid",
                            "Diese Einladung gilt nicht mehr",
                        ),
                        style = AppTypography.bodyMedium,
                        color = AppColors.lightRed,
                    )
                }
            }
        }
        // Errors are shown in both steps, under the field or the preview.
        errorText.value?.let { errorText -> AppText(errorText, AppTypography.bodyMedium, color = AppColors.lightRed) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (invitePreview == null) {
                AppButton(
                    text = viewModel.pickByLanguage("Дальше", "Next", "Weiter"),
                    enabled = linkText.value.isNotBlank() && !busy.value,
                    height = 36.dp,
                    singleLine = true,
                    onClick = {
                        val reference = InviteLinkParser.parseInviteInput(linkText.value)
                        if (reference == null) {
                            errorText.value = viewModel.pickByLanguage(
                                "Это не похоже на приглашение",
                                "That does not look like an invite",
                                "Das sieht nicht wie eine Einladung aus",
                            )
                        } else if (reference is InviteLinkParser.InviteReference.Name) {
                            busy.value = true
                            scope.launch {
                                try {
                                    // The search may return loose matches, so only a result whose
                                    // username equals the requested one ignoring case is used. For
                                    // example, "Chess" matches "chess" but not "chessclub". An
                                    // empty list is treated as not found.
                                    val community = api.communities(reference.username).requireData().firstOrNull { community -> community.username.equals(reference.username, ignoreCase = true) }
                                    if (community == null) {
                                        errorText.value = viewModel.pickByLanguage(
                                            "Сообщество не найдено",
                                            "Community not found",
                                            "Community nicht gefunden",
                                        )
                                    } else {
                                        // The community is opened before the dialog closes, which
                                        // makes sure navigation starts while the controller is
                                        // still reachable from this scope.
                                        controller.openCommunity(community.id)
                                        onClose()
                                    }
                                } catch (error: Throwable) {
                                    // Any failure, including one thrown by requireData, is turned
                                    // into a message in the current language and keeps the dialog
                                    // open.
                                    errorText.value = error.userFacingMessage(viewModel.language)
                                } finally {
                                    busy.value = false
                                }
                            }
                        } else if (reference is InviteLinkParser.InviteReference.Code) {
                            busy.value = true
                            scope.launch {
                                try {
                                    // Storing the preview switches the dialog to its second step
                                    // on the next recomposition. On failure, preview stays null
                                    // and the user remains on the input step.
                                    val result = api.communityInvitePreview(reference.code).requireData()
                                    preview.value = result
                                    inputText.value = reference.code
                                } catch (error: Throwable) {
                                    errorText.value = error.userFacingMessage(viewModel.language)
                                } finally {
                                    busy.value = false
                                }
                            }
                        }
                    },
                )
            } else {
                val community = invitePreview.community
                // Uses the same conditions as the warnings above, so Join appears only when no
                // warning is shown.
                if (community != null && !invitePreview.banned && invitePreview.status == "active") {
                    AppButton(
                        text = viewModel.pickByLanguage("Вступить", "Join", "Beitreten"),
                        enabled = !busy.value,
                        height = 36.dp,
                        singleLine = true,
                        onClick = {
                            busy.value = true
                            scope.launch {
                                try {
                                    // The accepted result's id is used to open the community. If
                                    // accepting fails, the preview stays so the user can retry.
                                    val accept = api.acceptCommunityInvite(inputText.value.trim())
                                    controller.openCommunity(accept.requireData().id)
                                    onClose()
                                } catch (error: Throwable) {
                                    errorText.value = error.userFacingMessage(viewModel.language)
                                } finally {
                                    busy.value = false
                                }
                            }
                        },
                    )
                }
            }
            // Close is never disabled by busy, so the dialog can be dismissed while a request is
            // still in flight.
            AppButton(
                text = viewModel.pickByLanguage("Закрыть", "Close", "Schließen"),
                role = DisplayRole.Secondary,
                height = 36.dp,
                singleLine = true,
                onClick = onClose,
            )
        }
    }
}
