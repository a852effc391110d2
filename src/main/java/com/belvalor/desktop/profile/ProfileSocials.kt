/*
 * Renders a profile's social links as chips that open their link when clicked; for the owner, a
 * chip can also be long-press dragged to a new position, and the new order is sent to the server
 * when the drag ends. SocialsBlock derives the shown order from the links and the stored raw order
 * through ListOrdering. It keeps that order in a state that the drag callbacks rewrite, and
 * records each chip's bounds in a shared map that serves both hit-testing and the offset of the
 * lifted chip. saveSocialOrder posts a changed order, passes the returned profile to both
 * controllers, and restores the derived order on failure. ProfileEditor is a dialog that edits
 * link values and hands the save to SaveSocialLinks.
 */
package com.belvalor.desktop.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.ProfileViewModel
import com.belvalor.desktop.app.upload.ListOrdering
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.PkDialog
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.components.SectionTitle
import com.belvalor.desktop.ui.components.paneBackground
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.SocialOrderRequest
import com.belvalor.shared.data.network.SocialPlatform
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.UserProfile
import com.belvalor.shared.domain.model.withSafeCollections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Блок соцсетей профиля. Ссылки перетаскиваются: иконка следует за курсором,
 * а выбранный порядок сохраняется для владельца профиля.
 */

private fun circlePath(c: Float, r: Float, rr: Float) = "M${c - rr} ${r}a$rr $rr 0 1 0 ${rr * 2} 0a$rr $rr 0 1 0 ${-rr * 2} 0z"

/**
 * Draws the platform icon at 62% of the box size (22.dp gives about 13.6.dp) inside a bordered
 * tile; glow raises the border alpha from 0.6 to 0.95.
 */
@Composable
fun SocialMark(platform: String, size: Dp = 22.dp, glow: Boolean = false) {
    Box(
        Modifier
            .size(size)
            .clip(AppAssets.cutMedium)
            .background(Color(0xFF0B1A10))
            .border(1.dp, AppColors.successGreen.copy(alpha = if (glow) 0.95f else 0.6f), AppAssets.cutMedium),
        contentAlignment = Alignment.Center,
    ) { PkIcon(SocialIcons.iconForPlatform(platform), size * 0.62f, AppColors.successGreen) }
}

@Composable
fun SocialsBlock(profile: UserProfile, controller: ProfileViewModel, main: AppController, accent: Color, owner: Boolean) {
    val appVm = main.container
    val handler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val rawOrder = profile.profileLayout?.rawSocialOrder
    // Keyed on the links and the raw order, so a reloaded profile rebuilds the state and drops any
    // local drag order. The state object itself goes to saveSocialOrder so that a failed save can
    // write the derived order back into it.
    val orderState = remember(profile.socialLinks, rawOrder) {
        mutableStateOf(ListOrdering.orderedNonBlankValues(profile.socialLinks, rawOrder))
    }
    var order by orderState
    var draggedPlatform by remember { mutableStateOf<String?>(null) }
    // Pointer position in the FlowRow's coordinate space, the same space as the boundsInParent
    // rectangles stored in bounds.
    var dragPointer by remember { mutableStateOf(Offset.Zero) }
    var editing by remember { mutableStateOf(false) }
    // Bounds of each chip keyed by platform, rewritten on every layout pass and read by both the
    // drag hit-test and the graphicsLayer offset.
    val bounds = remember { mutableStateMapOf<String, Rect>() }

    // A visitor sees nothing when there are no links, but the owner still gets the section so the
    // Edit button stays reachable.
    if (order.isEmpty() && !owner) return

    ProfileSection(appVm.pickByLanguage("Соцсети", "Socials", "Soziale Medien"), accent) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            order.forEach { p ->
                key(p) {
                    // Inside key(p), the hover source and the other remembered values belong to
                    // the platform rather than the slot, so they move with the chip when the order
                    // changes.
                    val dragging = draggedPlatform == p
                    val hovered = remember { MutableInteractionSource() }
                    val isHovered by hovered.collectIsHoveredAsState()
                    val dragBase = Modifier
                        .onGloballyPositioned { bounds[p] = it.boundsInParent() }
                        .zIndex(if (dragging) 1f else 0f)
                        .graphicsLayer {
                            if (dragging) {
                                // The translation is the pointer minus the chip's current centre,
                                // so the centre follows the pointer. With the centre at (50,20)
                                // and the pointer at (80,25), the offset is (30,5). After a swap
                                // the slot moves, and the offset is computed again from the new
                                // centre.
                                val start = bounds[p]?.center ?: dragPointer
                                translationX = dragPointer.x - start.x
                                translationY = dragPointer.y - start.y
                            }
                        }
                    // The gesture detector restarts when the platform, raw order or links change.
                    // Visitors get no drag handling at all, only the click.
                    val dragMod = if (!owner) Modifier else Modifier.pointerInput(p, rawOrder, profile.socialLinks) {
                        detectDragGesturesAfterLongPress(
                            onDragStart = { local ->
                                draggedPlatform = p
                                dragPointer = (bounds[p]?.topLeft ?: Offset.Zero) + local
                            },
                            onDrag = { change, drag ->
                                change.consume()
                                dragPointer += drag
                                // Ставим перетаскиваемую ссылку на место той, над которой сейчас курсор
                                val target = order.firstOrNull { it != p && bounds[it]?.contains(dragPointer) == true }
                                if (target != null && draggedPlatform != null) {
                                    // Inside apply, order still reads the old list, because the
                                    // assignment happens afterwards. Dragging a over c in [a,b,c]
                                    // finds c at index 2, removes a to give [b,c], then inserts a
                                    // at 2, giving [b,c,a]. Dragging c over a inserts at index 0,
                                    // giving [c,a,b].
                                    order = order.toMutableList().apply {
                                        remove(p)
                                        add(order.indexOf(target), p)
                                    }
                                }
                            },
                            onDragEnd = {
                                draggedPlatform = null
                                saveSocialOrder(
                                    profile = profile,
                                    rawOrder = rawOrder,
                                    scope = scope,
                                    appVm = appVm,
                                    controller = main,
                                    profileVm = controller,
                                    orderState = orderState,
                                    order = order,
                                )
                            },
                            onDragCancel = {
                                draggedPlatform = null
                                order = ListOrdering.orderedNonBlankValues(profile.socialLinks, rawOrder)
                            },
                        )
                    }
                    // Clicks open the link for everyone; runCatching swallows any exception from
                    // openUri, and the null indication suppresses the press ripple.
                    val chipClick = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        profile.socialLinks[p]?.let { runCatching { handler.openUri(it) } }
                    }
                    // dragBase comes first so that the reported bounds, the z-order and the
                    // translation cover the whole chip, including its shadow and background.
                    Row(
                        Modifier.then(dragBase).then(if (dragging) Modifier.shadow(10.dp, AppAssets.cutMedium) else Modifier)
                            .clip(AppAssets.cutMedium)
                            .background(if (dragging || isHovered) AppColors.brandNavy else AppColors.brandSky)
                            .border(1.dp, if (dragging) AppColors.successGreen else AppColors.whiteOverlay8, AppAssets.cutMedium)
                            .hoverable(hovered).pointerHoverIcon(PointerIcon.Hand)
                            .then(dragMod).then(chipClick)
                            .padding(start = 4.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon glows under the same condition as the navy background, so hover
                        // and drag look alike.
                        SocialMark(p, 22.dp, glow = dragging || isHovered)
                        AppText(platformDisplayName(p), AppTypography.bodySmall.copy(color = AppColors.paleMint), maxLines = 1)
                    }
                }
            }
            // The Edit button sits inside the FlowRow, so it wraps together with the chips.
            if (owner) {
                AppButton(
                    appVm.pickByLanguage("Изменить", "Edit", "Bearbeiten"),
                    { editing = true },
                    role = DisplayRole.Secondary,
                    height = 30.dp,
                    compact = true,
                )
            }
        }
        // The drag hint appears only when there are at least two links to reorder.
        if (owner && order.size > 1) AppText(appVm.pickByLanguage("Перетащи ссылку, чтобы поменять порядок", "Drag a link to change the order", "Ziehe einen Link, um die Reihenfolge zu \u00e4ndern"), AppTypography.bodySmall)
    }
    // The editor dialog is drawn outside the section; its onClose callback clears editing, which
    // removes it again.
    if (editing) ProfileEditor(profile, main, controller) { editing = false }
}

/**
 * Column wrapper shared by profile blocks, with the border drawn in the accent colour at 40%
 * alpha.
 */
@Composable
fun ProfileSection(title: String, accent: Color, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().paneBackground().border(1.dp, accent.copy(alpha = 0.4f), AppAssets.cutMedium).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionTitle(title)
        content()
    }
}

/**
 * Known platforms map to fixed spellings; any other key only has its first character upper-cased,
 * so "blog" becomes "Blog".
 */
fun platformDisplayName(platform: String): String = when (platform) {
    SocialPlatform.TIKTOK -> "TikTok"
    SocialPlatform.TELEGRAM -> "Telegram"
    SocialPlatform.INSTAGRAM -> "Instagram"
    SocialPlatform.FACEBOOK -> "Facebook"
    SocialPlatform.TWITTER -> "Twitter"
    SocialPlatform.YOUTUBE -> "YouTube"
    SocialPlatform.TWITCH -> "Twitch"
    else -> platform.replaceFirstChar { it.uppercase() }
}

/** Edits the own profile's links, one field per platform; an empty field removes the link. */
@Composable
fun ProfileEditor(profile: UserProfile, main: AppController, profileVm: ProfileViewModel, onClose: () -> Unit) {
    val appVm = main.container
    val scope = rememberCoroutineScope()
    // Starts from the profile's links and is rebuilt whenever the profile changes. Each keystroke
    // replaces only that platform's entry, and a cleared field stays in the map as an empty
    // string.
    val links = remember(profile) { mutableStateOf(profile.socialLinks) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    PkDialog(onClose) {
        AppText(appVm.pickByLanguage("Соцсети", "Socials", "Soziale Medien"), AppTypography.headlineMedium)
        // There is one field per platform, ordered by SocialPlatform.ordered with the stored raw
        // order applied.
        SocialPlatform.ordered(profile.profileLayout?.rawSocialOrder).forEach { platform ->
            AppTextField(
                links.value[platform].orEmpty(),
                { links.value = links.value + (platform to it) },
                platformDisplayName(platform),
            )
        }
        error.value?.let { AppText(it, AppTypography.bodySmall, color = AppColors.lightRed) }
        AppButton(
            appVm.pickByLanguage("Сохранить", "Save", "Speichern"),
            {
                // Setting saving before the launch disables the button at once, and clearing error
                // hides the previous message. Both states, together with onClose, are handed to
                // SaveSocialLinks.
                saving.value = true
                error.value = null
                scope.launch { SaveSocialLinks(appVm, links, main, profileVm, onClose, error, saving).startSave() }
            },
            enabled = !saving.value,
            fillWidth = true,
        )
    }
}

/**
 * Called when a drag ends, with the order as it stands at that moment and the profile and raw
 * order the drag started with.
 */
internal fun saveSocialOrder(
    profile: UserProfile,
    rawOrder: List<String>?,
    scope: CoroutineScope,
    appVm: AppViewModel,
    controller: AppController,
    profileVm: ProfileViewModel,
    orderState: MutableState<List<String>>,
    order: List<String>,
) {
    // Nothing is sent when the order matches the derived one, for example when a chip is dropped
    // back in its original slot.
    if (order == ListOrdering.orderedNonBlankValues(profile.socialLinks, rawOrder)) return
    scope.launch {
        runCatching {
            // The request carries the order passed through ListOrdering.appendMissing with
            // rawOrder. Anything thrown inside this block, including by requireData, ends up in
            // onFailure.
            appVm.apiClient.api.updateSocialOrder(SocialOrderRequest(ListOrdering.appendMissing(order, rawOrder))).requireData()
        }.onSuccess {
            // The returned profile updates both the app controller and the profile view model. A
            // change to its links or raw order then rebuilds orderState through the remember keys.
            val safeProfile = it.withSafeCollections()
            controller.onProfileLoaded(safeProfile)
            profileVm.updateProfile(safeProfile)
        }.onFailure {
            // Откатываем порядок к сохранённому на сервере
            orderState.value = ListOrdering.orderedNonBlankValues(profile.socialLinks, rawOrder)
            // The error message is shown as a toast in the app's current language.
            controller.showToast(it.userFacingMessage(appVm.language))
        }
    }
}
