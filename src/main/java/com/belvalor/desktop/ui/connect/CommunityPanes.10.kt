/*
 * Renders the community role manager: a list of roles with edit and delete buttons, or, when one
 * role is selected, a form to edit that role's name, color and permissions. RolesEditor fills its
 * role and permission states once through loadRoles, then reads and writes them. Selecting a role,
 * including a new blank one, replaces the list with the form until the role is saved or the edit
 * is cancelled. SaveRoleAction and DeleteRoleAction run in the composable's coroutine scope and
 * receive the same state holders that the list reads.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.CommunityRole
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import java.time.format.DateTimeFormatter
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.CheckboxRow
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.util.parseColorOrNull

/**
 * Pattern with day.month.year followed by 24-hour hours and minutes.
 */
private val dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

@Composable
internal fun RolesEditor(viewModel: CommunityChatViewModel, controller: AppController) {
    val appViewModel = controller.container
    val api = appViewModel.apiClient.api
    val scope = rememberCoroutineScope()
    // Starts empty, so an empty list is shown until loadRoles succeeds, and for good if it fails.
    val roles = remember { mutableStateOf(emptyList<CommunityRole>()) }
    val permissions = remember { mutableStateOf(emptyList<String>()) }
    val selectedRole = remember { mutableStateOf<CommunityRole?>(null) }

    // The Unit key means loading happens once each time this composable enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { loadRoles(api, viewModel, roles, permissions) }

    val role = selectedRole.value
    if (role != null) {
        // Keyed on role.id, so choosing another role resets these drafts to that role's stored
        // values. Edits stay local until Save passes them on.
        val name = remember(role.id) { mutableStateOf(role.name) }
        // A blank stored color is replaced by the same value the field shows as its placeholder.
        val color = remember(role.id) { mutableStateOf(role.color.ifBlank { "#78F058" }) }
        val selectedPermissions = remember(role.id) { mutableStateOf(role.permissions.toSet()) }
        val currentName = name.value
        AppTextField(currentName, { name.value = it }, appViewModel.pickByLanguage("Название роли", "Role name", "Rollenname"), Modifier.fillMaxWidth())
        AppTextField(color.value, { color.value = it }, appViewModel.pickByLanguage("Цвет", "Color", "Farbe"), Modifier.fillMaxWidth(), placeholder = "#78F058")
        for (permission in permissions.value) {
            val selected = selectedPermissions.value.contains(permission)
            // The selection is a Set, so checking a permission twice cannot add a duplicate, and
            // unchecking removes it whether or not it was stored.
            CheckboxRow(selected, { selectedPermissions.value = if (it) selectedPermissions.value + permission else selectedPermissions.value - permission }) { AppText(permissionLabel(permission, controller)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppButton(appViewModel.pickByLanguage("Сохранить", "Save", "Speichern"), {
                // Passes the draft states and the shared list states, plus the launched coroutine
                // as the run scope.
                scope.launch { SaveRoleAction(role, name, color, selectedPermissions, api, viewModel, selectedRole, roles, permissions, controller, appViewModel).run(this) }
            }, enabled = name.value.isNotBlank(), height = 34.dp)
            // Clearing the selection removes the form from composition, so the remembered drafts
            // are dropped rather than kept for the next edit.
            AppButton(appViewModel.pickByLanguage("Отмена", "Cancel", "Abbrechen"), { selectedRole.value = null }, role = DisplayRole.Secondary, height = 34.dp)
        }
        // While a role is being edited, only the editor is shown
        return
    } else {
        // Selecting a default-built CommunityRole sends creation through the same form as editing.
        AppButton(appViewModel.pickByLanguage("Новая роль", "New role", "Neue Rolle"), { selectedRole.value = CommunityRole() }, height = 34.dp)
    }

    for (item in roles.value) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A color string that fails to parse shows the success green swatch instead.
            Box(modifier = Modifier.size(12.dp).background(parseColorOrNull(item.color) ?: AppColors.successGreen))
            Column(modifier = Modifier.weight(1f)) {
                AppText(item.name, AppTypography.labelLarge, maxLines = 1)
                AppText(appViewModel.pickByLanguage("Участников: ${item.memberCount}", "Members: ${item.memberCount}", "Mitglieder: ${item.memberCount}"), AppTypography.bodySmall, maxLines = 1)
            }
            AppIconButton(AppIcons.edit, appViewModel.pickByLanguage("Изменить", "Edit", "Bearbeiten"), { selectedRole.value = item }, size = 30.dp)
            AppIconButton(AppIcons.trash, appViewModel.pickByLanguage("Удалить", "Delete", "Löschen"), { scope.launch { DeleteRoleAction(api, viewModel, item, roles, permissions).run(this) } }, size = 30.dp, tint = AppColors.lightRed)
        }
    }
    AppText(appViewModel.pickByLanguage("Роль участнику назначается из его профиля на телефоне; на ПК это появится вместе с модерацией.", "A member gets a role from the phone for now; on the PC it comes with moderation.", "Rollen werden vorerst am Handy vergeben; am PC kommt das mit der Moderation."), AppTypography.bodySmall)
}

internal suspend fun loadRoles(
    api: PickleApi,
    viewModel: CommunityChatViewModel,
    roles: MutableState<List<CommunityRole>>,
    permissions: MutableState<List<String>>
) {
    // Any exception, including one thrown by requireData, is caught. Nothing is reported and both
    // states keep their previous values.
    runCatching { api.communityRoles(viewModel.communityId).requireData() }
        .onSuccess { data ->
            roles.value = data.roles.orEmpty().sortedBy { it.position }
            permissions.value = data.permissions.orEmpty()
        }
}
