/*
 * Renders two community administration panes in Compose and runs their network calls through
 * PickleApi in coroutines tied to the composition. The join-request pane loads pending requests
 * for the view model's community, lists them, and sends approve or reject decisions, then reloads
 * the list and refreshes the view model after each success. The roles pane fills its role and
 * permission lists through loadRoles. It lets the user pick a role or start a new one, and edits
 * name, color and permissions in local state. It saves by creating or updating depending on
 * whether the role id is 0, and shows failures of decisions and saves as controller toasts.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.CommunityJoinRequest
import com.belvalor.shared.data.network.CommunityRole
import com.belvalor.shared.data.network.CommunityRoleRequest
import com.belvalor.shared.data.network.DecideCommunityJoinRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.SectionTitle

private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

@Composable
private fun JoinRequestsPanel(viewModel: CommunityChatViewModel, controller: AppController) {
    val api = LocalPickleApi.current
    val scope = rememberCoroutineScope()
    val language = LocalAppViewModel.current
    // Starts empty and is only replaced by a successful load, so a failed fetch leaves the
    // previous list on screen.
    val requests = remember { mutableStateOf<List<CommunityJoinRequest>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }

    // The second key is the remembered state holder, which stays the same object across
    // recompositions, so setting loaded to true does not restart this effect; only a change of
    // activeCommunity triggers a new fetch.
    LaunchedEffect(viewModel.activeCommunity, loaded) {
        loadJoinRequests(api, viewModel, requests, loaded)
    }

    // Each call runs in its own coroutine; result is either success or failure, so exactly one of
    // the reload branch or the toast runs.
    fun decide(request: CommunityJoinRequest, approve: Boolean) {
        scope.launch {
            val result = runCatching {
                api.decideCommunityJoinRequest(
                    viewModel.communityId,
                    request.userId,
                    DecideCommunityJoinRequest(approve)
                ).requireSuccess()
            }
            if (result.isSuccess) {
                // Reloads before refreshing the view model so the decided request drops out of
                // this pane's list right away.
                loadJoinRequests(api, viewModel, requests, loaded)
                viewModel.refresh()
            }
            result.exceptionOrNull()?.let { controller.showToast(it.userFacingMessage(language.language)) }
        }
    }

    // Also taken before the first load completes, because requests starts as an empty list, so the
    // no-requests text shows while loading.
    if (requests.value.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(AppStrings.text("community.no_requests"), color = AppColors.successGreen, style = AppTypography.bodyMedium)
        }
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp)
    ) {
        items(requests.value) { request ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.035f))
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(request.userId, color = AppColors.whiteOverlay8, style = AppTypography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // Disabled until the first load has set loaded to true; nothing in this pane sets
                // it back to false.
                IconButton(onClick = { decide(request, true) }, enabled = loaded.value, modifier = Modifier.size(30.dp)) {
                    Text("✓", color = AppColors.infoBlue, style = AppTypography.bodyMedium)
                }
                IconButton(onClick = { decide(request, false) }, enabled = loaded.value, modifier = Modifier.size(30.dp)) {
                    Text("✕", color = AppColors.lightRed, style = AppTypography.bodyMedium)
                }
            }
        }
    }
}

/**
 * Suspends on the caller's coroutine. loaded is set to true whether the fetch succeeds or fails,
 * so it marks that a load was attempted rather than that it succeeded.
 */
private suspend fun loadJoinRequests(
    api: PickleApi,
    viewModel: CommunityChatViewModel,
    requests: MutableState<List<CommunityJoinRequest>>,
    loaded: MutableState<Boolean>
) {
    runCatching { api.communityJoinRequests(viewModel.communityId).requireData() }
        .onSuccess { requests.value = it }
    loaded.value = true
}

@Composable
private fun RolesEditor(viewModel: CommunityChatViewModel, controller: AppController) {
    val api = LocalPickleApi.current
    val scope = rememberCoroutineScope()
    val language = LocalAppViewModel.current
    val roles = remember { mutableStateOf<List<CommunityRole>>(emptyList()) }
    val permissions = remember { mutableStateOf<List<String>>(emptyList()) }
    // Null means no role is chosen and the right side shows the prompt; a role with id 0 means the
    // editor is creating a new role.
    val selectedRole = remember { mutableStateOf<CommunityRole?>(null) }
    val loading = remember { mutableStateOf(false) }

    LaunchedEffect(viewModel.activeCommunity) {
        loadRoles(api, viewModel, roles, permissions)
    }

    Row(
        modifier = Modifier.fillMaxSize().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.42f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White.copy(alpha = 0.04f))
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(AppStrings.text("community.roles"), color = AppColors.paleMint, style = AppTypography.labelLarge)
                    Spacer(Modifier.height(6.dp))
                    Text(AppStrings.text("community.roles_helper"), color = AppColors.successGreen, style = AppTypography.bodySmall)
                }
                // Selects a fresh CommunityRole as a placeholder; the editor branches on id 0 to
                // treat it as not yet created.
                Button(
                    onClick = {
                        selectedRole.value = CommunityRole()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.warningAmber),
                    shape = RoundedCornerShape(18.dp),
                    modifier = Modifier.size(34.dp),
                    contentPadding = PaddingValues(0.dp),
                    enabled = !loading.value
                ) {
                    Text("+", color = Color.White)
                }
            }
            Spacer(Modifier.height(18.dp))

            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                roles.value.forEachIndexed { _, role ->
                    item {
                        // Compares ids rather than objects so the highlight survives a reload that
                        // replaces the list with new role objects.
                        val isSelected = selectedRole.value?.id == role.id
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (isSelected) Color.White.copy(alpha = 0.07f) else Color.Transparent)
                                .clickable { selectedRole.value = role }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RoleSwatch(role.color)
                            Spacer(Modifier.width(8.dp))
                            // A null name falls back to the id as text; a null or blank name is
                            // drawn in the muted green color.
                            Text(
                                role.name ?: role.id.toString(),
                                color = if (role.name.isNullOrBlank()) AppColors.successGreen else AppColors.paleMint,
                                style = AppTypography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }
            }
        }

        val role = selectedRole.value
        // When nothing is selected, the editor pane is not composed, so the remembered edit fields
        // below leave the composition and are rebuilt from the role's stored values on the next
        // selection.
        if (role == null) {
            Box(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(Color.White.copy(alpha = 0.03f)).border(BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)), RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text(AppStrings.text("community.role_selection_prompt"), color = AppColors.successGreen, style = AppTypography.bodyMedium)
            }
            return
        }

        // These three edit buffers are keyed on the role id and its permission count. Selecting
        // role 7 after role 5 re-seeds them, while recompositions of the same role keep the user's
        // unsaved edits.
        val name = remember(role.id, role.permissions?.size) { mutableStateOf(role.name ?: "") }
        val color = remember(role.id, role.permissions?.size) { mutableStateOf(role.color ?: "") }
        val selectedPermissions = remember(role.id, role.permissions?.size) {
            mutableStateOf(role.permissions?.toSet() ?: emptySet())
        }
        Column(
            modifier = Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(Color.White.copy(alpha = 0.03f)).border(BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)), RoundedCornerShape(18.dp)).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // A role with id 0 has not been created on the server yet
            Text(if (role.id == 0L) AppStrings.text("community.create_role") else role.name ?: role.id.toString(), color = AppColors.paleMint, style = AppTypography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)

            SectionTitle(AppStrings.text("community.role_name"))
            // Input beyond 32 characters is cut off, so pasting 40 characters keeps only the first
            // 32.
            AppTextField(name.value, label = AppStrings.text("community.role_name"), modifier = Modifier.fillMaxWidth(), onValueChange = {
                name.value = it.take(32)
            })

            SectionTitle(AppStrings.text("community.role_color"))
            // Input is truncated to 7 characters.
            AppTextField(color.value, label = AppStrings.text("community.role_color_hint"), modifier = Modifier.fillMaxWidth(), onValueChange = {
                color.value = it.take(7)
            })

            SectionTitle(AppStrings.text("community.permissions"))
            // One switch per permission key from the loaded list; a key the role holds but that
            // list lacks gets no switch yet is still sent on save.
            permissions.value.forEach { permission ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    AppText(permissionLabel(permission, controller), style = AppTypography.bodyMedium, color = AppColors.whiteOverlay15)
                    Spacer(Modifier.weight(1f))
                    Switch(
                        checked = permission in selectedPermissions.value,
                        onCheckedChange = { checked ->
                            selectedPermissions.value = if (checked) selectedPermissions.value + permission else selectedPermissions.value - permission
                        },
                        enabled = !loading.value
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Delete is offered only for roles that exist on the server; for a new role a
                // fixed-width spacer keeps Cancel and Save in place.
                if (role.id != 0L) {
                    Text(
                        AppStrings.text("community.delete_role"),
                        color = AppColors.lightRed,
                        style = AppTypography.bodyMedium,
                        modifier = Modifier.clickable {
                            // On success only the role list is reloaded; the selection is left as
                            // it is.
                            scope.launch {
                                val result = runCatching {
                                    api.deleteCommunityRole(viewModel.communityId, role.id).requireSuccess()
                                }
                                if (result.isSuccess) {
                                    loadRoles(api, viewModel, roles, permissions)
                                }
                            }
                        }
                    )
                } else {
                    Spacer(Modifier.width(120.dp))
                }
                Text(
                    AppStrings.text("community.cancel"),
                    color = AppColors.successGreen,
                    style = AppTypography.bodyMedium,
                    modifier = Modifier.clickable { selectedRole.value = null }
                )
                Button(
                    onClick = {
                        scope.launch {
                            // Disables the save button, the plus button and every permission
                            // switch for the duration of the request.
                            loading.value = true
                            val result = runCatching {
                                // Built from the edit buffers at click time, so it sends the
                                // values currently shown in the fields.
                                val request = CommunityRoleRequest(name.value, color.value, "", selectedPermissions.value)
                                val communityId = viewModel.communityId
                                // role is the value captured at composition, so the create versus
                                // update choice matches the role the editor was showing.
                                if (role.id == 0L) {
                                    api.createCommunityRole(communityId, request).requireData()
                                } else {
                                    api.updateCommunityRole(communityId, role.id, request).requireData()
                                }
                            }
                            // Cleared before handling the result so the controls come back whether
                            // the call succeeded or threw.
                            loading.value = false
                            // After an update the selected role is kept, so the editor keeps
                            // showing the role object it had before the reload. After a create the
                            // selection is cleared, so the placeholder cannot be saved again.
                            if (result.isSuccess) {
                                if (role.id == 0L) selectedRole.value = null
                                viewModel.refresh()
                                loadRoles(api, viewModel, roles, permissions)
                            }
                            result.exceptionOrNull()?.let { controller.showToast(it.userFacingMessage(language.language)) }
                        }
                    },
                    enabled = !loading.value,
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.warningAmber),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text(AppStrings.text("community.save_role"), color = Color.White, style = AppTypography.labelLarge)
                }
            }
        }
    }
}

/**
 * Maps known permission keys to localized labels; any other key is shown verbatim, so permissions
 * this mapping lacks still appear with their raw name.
 */
@Composable
private fun permissionLabel(permission: String, controller: AppController): String = when (permission) {
    "PERMISSION_CreatePrivateThreads" -> AppStrings.text("community.permission.private_threads")
    "PERMISSION_CreatePublicThreads" -> AppStrings.text("community.permission.public_threads")
    "PERMISSION_EmbedLinks" -> AppStrings.text("community.permission.embed")
    "PERMISSION_SendMessages" -> AppStrings.text("community.permission.send")
    "PERMISSION_AddReactions" -> AppStrings.text("community.permission.reactions")
    "PERMISSION_Administrator" -> AppStrings.text("community.permission.admin")
    "PERMISSION_ModerateMembers" -> AppStrings.text("community.permission.moderate")
    "PERMISSION_ManageRoles" -> AppStrings.text("community.permission.manage_roles")
    "PERMISSION_ManageNode" -> AppStrings.text("community.permission.manage_node")
    else -> permission
}
