/*
 * Shows a community's invites and lets the user create, toggle, copy and delete them. On entry it
 * loads the invite list into local state, and each row is drawn from that state. Each create,
 * toggle or delete action runs its helper coroutine class and then calls loadInvites, so the rows
 * are refreshed after every change. The remembered name and expiry values are handed to the create
 * helper. Every visible label is picked per language through pickByLanguage.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.CommunityInvite
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.theme.AppAssets

private val dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

@Composable
internal fun InvitesEditor(
    viewModel: CommunityChatViewModel,
    controller: AppController,
) {
    val appModel = controller.container
    val api = appModel.apiClient.api
    // The scope is tied to this composable, so any launched action is cancelled when the editor
    // leaves composition.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // This holds the rows rendered below. It starts empty, so no invite rows appear until the
    // first load replaces it.
    val invites = remember { mutableStateOf<List<CommunityInvite>>(emptyList()) }
    val name = remember { mutableStateOf("") }
    // The default of "7d" matches the Week button, so that button starts highlighted. The buttons
    // only ever set "1d", "7d" or "never".
    val expiry = remember { mutableStateOf("7d") }

    // A Unit key makes the effect run once each time the editor enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        loadInvites(api, viewModel, invites)
    }

    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        AppTextField(
            value = name.value,
            onValueChange = { name.value = it },
            modifier = Modifier.weight(1f),
            label = appModel.pickByLanguage(ru = "Название", en = "Name", de = "Name"),
            placeholder = appModel.pickByLanguage(
                ru = "Новое приглашение",
                en = "New invite",
                de = "Neue Einladung",
            ),
        )
        // The first element of each pair is stored in expiry, and a button shows the Primary role
        // only when its value equals expiry. For example, clicking Day sets "1d", which turns Day
        // Primary and Week back to Secondary.
        listOf(
            "1d" to appModel.pickByLanguage(ru = "День", en = "Day", de = "Tag"),
            "7d" to appModel.pickByLanguage(ru = "Неделя", en = "Week", de = "Woche"),
            "never" to appModel.pickByLanguage(
                ru = "Всегда",
                en = "Forever",
                de = "Immer",
            ),
        ).forEach { (value, label) ->
            AppButton(
                label,
                onClick = { expiry.value = value },
                role = if (expiry.value == value) DisplayRole.Primary else DisplayRole.Secondary,
                compact = true,
                height = 34.dp,
            )
        }
    }
    AppButton(
        appModel.pickByLanguage(ru = "Создать", en = "Create", de = "Erstellen"),
        onClick = {
            scope.launch {
                // The launched scope is passed into run. The reload on the next line starts only
                // after run returns, so it picks up the new invite.
                CreateInviteCoroutine(api, viewModel, name, expiry, invites, controller, appModel).run(this)
                loadInvites(api, viewModel, invites)
            }
        },
        compact = true,
        height = 34.dp,
    )
    // One row is rendered per invite in the current list. An empty list renders nothing below the
    // Create button.
    invites.value.forEach { invite ->
        Row(
            Modifier
                .fillMaxWidth()
                .clip(AppAssets.cutSmall)
                .background(AppColors.brandTeal)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Column(Modifier.weight(1f)) {
                // A blank name falls back to the invite code, so the row title is never empty.
                AppText(invite.name.ifBlank { invite.code }, style = AppTypography.labelLarge, maxLines = 1)
                AppText(invite.url, style = AppTypography.bodySmall, color = AppColors.warningAmber, maxLines = 1)
                // The join count and the text from inviteStatus are concatenated into a single
                // line.
                AppText(
                    appModel.pickByLanguage(
                        "Входов: ${invite.uses}",
                        "Joins: ${invite.uses}",
                        "Beitritte: ${invite.uses}",
                    ) + inviteStatus(invite.status, controller),
                    style = AppTypography.bodySmall,
                    maxLines = 1,
                )
            }
            AppIconButton(
                AppIcons.copy,
                appModel.pickByLanguage(ru = "Скопировать", en = "Copy", de = "Kopieren"),
                iconSize = 30.dp,
                onClick = {
                    clipboard.setText(AnnotatedString(invite.url))
                    controller.showToast(appModel.pickByLanguage("Скопировано", "Copied", "Kopiert"))
                },
            )
            // The label and tint follow the invite's current disabled flag. A disabled invite
            // offers "Turn on" in light red, and an active one offers "Turn off" in green.
            AppIconButton(
                AppIcons.power,
                if (invite.disabled) {
                    appModel.pickByLanguage(ru = "Включить", en = "Turn on", de = "Aktivieren")
                } else {
                    appModel.pickByLanguage(ru = "Выключить", en = "Turn off", de = "Deaktivieren")
                },
                iconSize = 30.dp,
                tint = if (invite.disabled) AppColors.lightRed else AppColors.successGreen,
                onClick = {
                    scope.launch {
                        // Toggling uses the same pattern as create: the helper runs first, then
                        // the list is reloaded so the power icon reflects the new flag.
                        UpdateInviteCoroutine(api, viewModel, invite, invites, controller, appModel).run(this)
                        loadInvites(api, viewModel, invites)
                    }
                },
            )
            AppIconButton(
                AppIcons.trash,
                appModel.pickByLanguage(ru = "Удалить", en = "Delete", de = "Löschen"),
                iconSize = 30.dp,
                tint = AppColors.lightRed,
                onClick = {
                    scope.launch {
                        // Once the delete helper returns, the reload rebuilds the list, so the
                        // removed invite's row disappears.
                        DeleteInviteCoroutine(api, viewModel, invite, invites).run(this)
                        loadInvites(api, viewModel, invites)
                    }
                },
            )
        }
    }
}
