/*
 * Shows one user's profile as a single scrolling list and hosts the dialogs that edit it.
 * ProfileScreen builds a ProfileViewModel for the user id and loads it once. It then draws the
 * header, socials, tab chips and the chosen tab's rows from the model's state. Until the profile
 * arrives, only an error card (if any) and a loading bar appear. The own profile gets extra
 * controls: edit and upload buttons, showcase and worn-item pickers, and a drag-to-reorder section
 * editor. Dialog flags live in ProfileScreen, and the dialogs are composed outside the lazy list,
 * so scrolling never disposes them.
 */
package com.belvalor.desktop.profile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.MainTab
import com.belvalor.desktop.app.ProfileViewModel
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.common.ErrorCard
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.FramedAvatar
import com.belvalor.desktop.ui.components.ListScrollbar
import com.belvalor.desktop.ui.components.PkDialog
import com.belvalor.desktop.ui.components.PkPicture
import com.belvalor.desktop.ui.components.StatLine
import com.belvalor.desktop.ui.components.loadingBar
import com.belvalor.desktop.ui.components.paneBackground
import com.belvalor.desktop.ui.feed.PostListWithComments
import com.belvalor.desktop.ui.feed.chooseFiles
import com.belvalor.desktop.ui.servers.FilterChip
import com.belvalor.desktop.ui.stream.localizedName
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.ProfileShowcase
import com.belvalor.shared.domain.model.DesktopColumns
import com.belvalor.shared.domain.model.ProfileLayout
import com.belvalor.shared.domain.model.UserProfile
import java.io.File
import kotlinx.coroutines.launch

/** A user's profile: header, actions, socials and the tabs from [MainTab]. */
@Composable
fun ProfileScreen(controller: AppController, userId: String) {
    val app = controller.container
    val scope = rememberCoroutineScope()
    // remember(userId) builds a fresh model, with none of the old data, whenever the screen
    // switches to another user. The model receives the composition's coroutine scope, which
    // Compose cancels when this screen leaves composition.
    val vm = remember(userId) { ProfileViewModel(controller, userId, scope) }
    // Keyed on vm, so the load runs once per model rather than on every recomposition. Only the
    // own profile also refreshes the store, whose owned effects and frames WornItemPickers reads.
    LaunchedEffect(vm) { vm.loadProfileData(); if (vm.isOwnProfile) controller.store.refreshAll() }
    // Both dialog flags are also keyed by user id, so an open dialog is dropped when another
    // profile is shown.
    val editing = remember(userId) { mutableStateOf(false) }
    val choosingGames = remember(userId) { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val profile = vm.profile
    PostListWithComments(controller) {
        LazyColumn(
            Modifier.fillMaxSize().padding(16.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The error card comes before everything else, even the loading bar, and its retry
            // reruns the whole profile load.
            vm.message?.let { text -> item { ErrorCard(text, controller, { vm.loadProfileData() }) } }
            if (profile == null) {
                item { loadingBar(Modifier.fillMaxWidth()) }
                // Returning from the list builder here leaves only the error and loading items.
                // Once vm.profile is set, the next recomposition rebuilds the full list.
                return@LazyColumn
            }
            item { ProfileHeader(vm, profile, controller) { editing.value = true } }
            item { SocialsBlock(profile, vm, controller, AppColors.successGreen, vm.isOwnProfile) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per MainTab entry, in enum order. Selecting a chip sets vm.tab,
                    // which the when below reads to pick the rows.
                    MainTab.entries.forEach { tab -> FilterChip(tabLabel(controller, tab), vm.tab == tab) { vm.tab = tab } }
                }
            }
            when (vm.tab) {
                MainTab.Posts -> {
                    // Rows are keyed by the ids in vm.favoriteIds. Lazy list keys must be unique,
                    // so that list must hold no duplicate ids.
                    val posts = PostItemRenderer(vm.favoriteIds, controller, 640f, true, true, false)
                    items(vm.favoriteIds.size, key = { vm.favoriteIds[it] }) { with(posts) { RenderItem(it) } }
                    // The footer shows a loading bar while a refresh runs, a load-more button when
                    // more pages exist, and nothing otherwise.
                    item {
                        if (vm.isRefreshing) {
                            loadingBar(Modifier.fillMaxWidth())
                        } else if (vm.canLoadMore) {
                            AppTextButton(app.pickByLanguage("Показать ещё", "Load more", "Mehr laden"), { vm.loadPosts() })
                        }
                    }
                }
                // Streams, worlds and gifts are keyed by their ids too, so each of these lists
                // must hold unique ids.
                MainTab.Streams -> items(vm.liveStreams, key = { it.id }) { stream ->
                    AppText(stream.title, AppTypography.bodyLarge, Modifier.fillMaxWidth().paneBackground().padding(12.dp))
                }
                MainTab.Worlds -> items(vm.content, key = { it.id }) { world ->
                    AppText(world.title, AppTypography.bodyLarge, Modifier.fillMaxWidth().paneBackground().padding(12.dp))
                }
                MainTab.Gifts -> items(vm.gifts, key = { it.id }) { gift ->
                    Row(
                        Modifier.fillMaxWidth().paneBackground().padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The gift name is picked from its three localized fields by the app
                        // language.
                        AppText(app.pickByLanguage(gift.nameRu, gift.nameEn, gift.nameDe), AppTypography.bodyLarge, Modifier.weight(1f))
                        // Only the owner can hide or sell gifts. The hide button passes the
                        // negated current flag, so each click toggles it.
                        if (vm.isOwnProfile) {
                            AppTextButton(
                                if (gift.hidden) app.pickByLanguage("Показать", "Show", "Zeigen") else app.pickByLanguage("Скрыть", "Hide", "Ausblenden"),
                                { vm.setGiftHidden(gift, !gift.hidden) },
                                compact = true,
                            )
                            // The payout is appended in parentheses, e.g. a payout of 50 gives
                            // "Sell (50)" in English.
                            AppTextButton(app.pickByLanguage("Продать", "Sell", "Verkaufen") + " (${gift.payout})", { vm.sellGift(gift) }, compact = true)
                        }
                    }
                }
                MainTab.Info -> {
                    // The age line appears only when parseAge returns a value for the birth date;
                    // a null result drops the line.
                    ProfileViewModel.parseAge(profile.birthDate)?.let { age ->
                        item { StatLine(app.pickByLanguage("Возраст", "Age", "Alter"), age.toString()) }
                    }
                    // Each favourite id is shown by its localized name when a stream game with
                    // that id is found, and as the raw id otherwise. A null favourites list shows
                    // no lines.
                    profile.favoriteGames.orEmpty().forEach { id ->
                        item { StatLine(app.pickByLanguage("Любимая игра", "Favourite game", "Lieblingsspiel"), vm.streamGames.firstOrNull { it.id == id }?.let { localizedName(it, app.language) } ?: id) }
                    }
                    if (vm.isOwnProfile) {
                        item { AppTextButton(app.pickByLanguage("Выбрать игры", "Choose games", "Spiele w\u00e4hlen"), { choosingGames.value = true }) }
                    }
                    // Achievements have no key, so their rows are tracked by position.
                    items(vm.achievements) { achievement -> StatLine(achievement.name, achievement.title) }
                    if (vm.isOwnProfile) item { ShowcaseRow(vm, controller) }
                    if (vm.isOwnProfile) item { WornItemPickers(vm, controller) }
                    if (vm.isOwnProfile) {
                        // The editor always works on "about" plus the default blocks.
                        // ColumnLayoutResolver places them into zones by the saved desktop layout,
                        // which may be null.
                        val zones = ColumnLayoutResolver.split(listOf("about") + ProfileLayout.DEFAULT_BLOCKS, profile.profileLayout?.desktop)
                        item { AppText(app.pickByLanguage("Разделы профиля", "Profile sections", "Profilbereiche"), AppTypography.labelLarge) }
                        item { SectionLayoutEditor(vm, controller, zones) }
                    }
                }
            }
        }
        // The scrollbar reads the same listState as the list, so it follows the list's scroll
        // position.
        ListScrollbar(listState, Modifier.align(Alignment.CenterEnd))
    }
    // Both dialogs read vm.profile afresh and stay hidden while it is null. Their close callbacks
    // clear the flag that opened them.
    if (editing.value) vm.profile?.let { ProfileEditDialog(vm, it, controller) { editing.value = false } }
    if (choosingGames.value) vm.profile?.let { FavoriteGamesDialog(vm, it, controller) { choosingGames.value = false } }
}

/** The own favourite games, picked from the stream games through [GameGridItem]. */
@Composable
private fun FavoriteGamesDialog(vm: ProfileViewModel, profile: UserProfile, controller: AppController, onClose: () -> Unit) {
    val app = controller.container
    // The selection starts from the saved favourites. It has no remember key, so it is reset each
    // time the dialog reopens and kept while it stays open.
    val selected = remember { mutableStateOf(profile.favoriteGames.orEmpty()) }
    // The grid gets the same MutableState object that Save reads below.
    val grid = GameGridItem(vm.streamGames, selected, app)
    PkDialog(onClose) {
        AppText(app.pickByLanguage("Любимые игры", "Favourite games", "Lieblingsspiele"), AppTypography.headlineMedium)
        LazyVerticalGrid(GridCells.Adaptive(96.dp), Modifier.fillMaxWidth().height(320.dp)) {
            // Cell indices run over vm.streamGames, the same list the grid was built from.
            items(vm.streamGames.size) { index -> with(grid) { renderGameItem(index) } }
        }
        // Save hands the selection to the model and closes the dialog right away.
        AppButton(
            app.pickByLanguage("Сохранить", "Save", "Speichern"),
            { vm.updateFavoriteGames(selected.value); onClose() },
            fillWidth = true,
        )
    }
}

/**
 * Draws the cover with the worn effect over it, then the avatar and names, the counters, and an
 * action row that differs between the own profile and other users. An avatar upload goes through a
 * crop step: picking a file stores it in cropFile, which opens AvatarCropDialog, and both cancel
 * and confirm clear it again.
 */
@Composable
private fun ProfileHeader(vm: ProfileViewModel, profile: UserProfile, controller: AppController, onEdit: () -> Unit) {
    val app = controller.container
    val cropFile = remember { mutableStateOf<File?>(null) }
    // The upload runs only when the crop callback gives a non-null crop; a null crop just closes
    // the dialog, like cancel.
    cropFile.value?.let { file ->
        AvatarCropDialog(file, controller, { cropFile.value = null }) { crop -> cropFile.value = null; crop?.let { vm.uploadAvatar(file, it) } }
    }
    Column(Modifier.fillMaxWidth().paneBackground(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.fillMaxWidth().height(140.dp)) {
            // The cover is drawn only when resolveUrl returns a URL. The effect view is always
            // drawn, and it comes later in the Box, so it sits on top in the same 140 dp area.
            DefaultArtCache.resolveUrl(profile.coverUri, profile.coverId)?.let { PkPicture(it, Modifier.fillMaxSize()) }
            ProfileEffectView(vm.effect, Modifier.fillMaxSize())
        }
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // On the own profile the frame comes from controller.user; for other users it comes
            // from the loaded profile.
            FramedAvatar(DefaultArtCache.resolveUrl(profile.avatarUri, profile.avatarId), profile.displayName, if (vm.isOwnProfile) controller.user.avatarFrameId else profile.avatarFrameId, 72.dp)
            Column(Modifier.weight(1f)) {
                AppText(profile.displayName, AppTypography.headlineMedium, maxLines = 1)
                // Any leading @ is removed before one is added, so both "name" and "@name" show as
                // "@name".
                AppText("@" + profile.username.removePrefix("@"), AppTypography.bodySmall, maxLines = 1)
                if (profile.bio.isNotBlank()) AppText(profile.bio, AppTypography.bodyMedium)
            }
        }
        Column(Modifier.padding(horizontal = 12.dp)) {
            StatLine(app.pickByLanguage("Посты", "Posts", "Beitr\u00e4ge"), profile.posts.toString())
            StatLine(app.pickByLanguage("Подписчики", "Followers", "Follower"), profile.followers.toString())
            StatLine(app.pickByLanguage("Подписки", "Following", "Folgt"), profile.following.toString())
            // The like count comes from vm.likeState rather than the profile, the same state the
            // like button below reads.
            StatLine(app.pickByLanguage("Лайки профиля", "Profile likes", "Profil-Likes"), vm.likeState.count.toString())
        }
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (vm.isOwnProfile) {
                AppButton(app.pickByLanguage("Изменить", "Edit", "Bearbeiten"), onEdit)
                // Only the first chosen file is used. If none is chosen, cropFile becomes null and
                // no crop dialog opens.
                AppButton(app.pickByLanguage("Аватар", "Avatar", "Avatar"), { cropFile.value = chooseFiles(false).firstOrNull() }, role = DisplayRole.Secondary)
                AppButton(
                    app.pickByLanguage("Обложка", "Cover", "Titelbild"),
                    { chooseFiles(false).firstOrNull()?.let { vm.uploadCover(it) } },
                    role = DisplayRole.Secondary,
                )
            } else {
                // Follow state comes from controller.postFeed, not from the loaded profile.
                val following = controller.postFeed.isFollowing(vm.userId)
                AppButton(
                    if (following) app.pickByLanguage("Отписаться", "Unfollow", "Entfolgen") else app.pickByLanguage("Подписаться", "Follow", "Folgen"),
                    { controller.postFeed.toggleFollow(vm.userId) },
                )
                // friendLabel names the action for the current friend status; what the click does
                // is decided by the model.
                AppButton(friendLabel(controller, vm.friendState.status), { vm.updateFriendAction() }, role = DisplayRole.Secondary)
                AppButton(
                    app.pickByLanguage("Позвонить", "Call", "Anrufen"),
                    { controller.calling.placeCall(vm.userId, profile.displayName, profile.avatarUri, profile.avatarId, profile.avatarFrameId) },
                    role = DisplayRole.Secondary,
                )
                AppButton(
                    if (vm.likeState.likedByMe) app.pickByLanguage("Убрать лайк", "Unlike", "Like entfernen") else app.pickByLanguage("Лайк", "Like", "Like"),
                    { vm.toggleLike() },
                    role = DisplayRole.Secondary,
                )
                AppButton(app.pickByLanguage("Заблокировать", "Block", "Blockieren"), { vm.blockUser() }, role = DisplayRole.Secondary)
            }
        }
    }
}

/** Name, handle, bio and note of the own profile, saved through [SaveProfileAction]. */
@Composable
private fun ProfileEditDialog(vm: ProfileViewModel, profile: UserProfile, controller: AppController, onClose: () -> Unit) {
    val app = controller.container
    val scope = rememberCoroutineScope()
    // All fields start from the loaded profile, with the handle's @ removed. The state lives only
    // while the dialog is open, so closing without saving discards the edits.
    val displayName = remember { mutableStateOf(profile.displayName) }
    val handle = remember { mutableStateOf(profile.username.removePrefix("@")) }
    val bio = remember { mutableStateOf(profile.bio) }
    val note = remember { mutableStateOf(profile.profileNote) }
    // An empty string means no error line is shown.
    val error = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    PkDialog(onClose) {
        AppText(app.pickByLanguage("Профиль", "Profile", "Profil"), AppTypography.headlineMedium)
        AppTextField(displayName.value, { displayName.value = it }, app.pickByLanguage("Имя", "Name", "Name"))
        AppTextField(handle.value, { handle.value = it }, app.pickByLanguage("Имя пользователя", "Username", "Benutzername"))
        AppTextField(bio.value, { bio.value = it }, app.pickByLanguage("О себе", "Bio", "\u00dcber mich"), singleLine = false)
        AppTextField(note.value, { note.value = it }, app.pickByLanguage("Заметка", "Note", "Notiz"))
        if (error.value.isNotEmpty()) AppText(error.value, AppTypography.bodySmall, color = AppColors.lightRed)
        AppButton(
            app.pickByLanguage("Сохранить", "Save", "Speichern"),
            {
                // Setting saving disables the button until it is reset, so a second click cannot
                // start another save. The previous error is cleared first.
                saving.value = true
                error.value = ""
                // The action gets the field states themselves, plus a success callback that stores
                // the new profile in both the controller and this model.
                val action = SaveProfileAction(
                    app.apiClient.api, profile, displayName, handle, bio, note,
                    { controller.onProfileLoaded(it); vm.updateProfile(it) }, onClose, app, error, saving,
                )
                // The save runs in the dialog's scope, which Compose cancels if the dialog leaves
                // composition.
                scope.launch { action.runSave(scope) }
            },
            enabled = !saving.value,
            fillWidth = true,
        )
    }
}

/** The showcase mode of the own profile: Steam, Spotify or none. */
@Composable
private fun ShowcaseRow(vm: ProfileViewModel, controller: AppController) {
    val app = controller.container
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val api = app.apiClient.api
    // Each mode pairs an id with a suspend request. The same ids are compared against
    // vm.showcase?.mode to mark the selected chip.
    val modes = listOf<Pair<String, suspend () -> ProfileShowcase>>(
        "steam" to { SteamShowcaseModeSetter(api).execute() },
        "spotify" to { SpotifyShowcaseModeSetter(api).execute() },
        "none" to { NoneShowcaseModeSetter(api).execute() },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        AppText(app.pickByLanguage("Витрина", "Showcase", "Vitrine"), AppTypography.bodyMedium, Modifier.weight(1f))
        modes.forEach { (mode, request) ->
            val label = if (mode == "none") app.pickByLanguage("Нет", "None", "Keine") else mode.replaceFirstChar { it.uppercase() }
            // Clicks are ignored while loading is set, so only one showcase request can be started
            // at a time.
            FilterChip(label, vm.showcase?.mode == mode) { if (!loading.value) launchShowcaseAction(scope, loading, error, vm, app, request) }
        }
    }
    // The last request's error, if any, is shown under the row.
    error.value?.let { AppText(it, AppTypography.bodySmall, color = AppColors.lightRed) }
}

/** The owned profile effects and avatar frames of the own profile; a click wears one, a click on the worn effect takes it off. */
@Composable
private fun WornItemPickers(vm: ProfileViewModel, controller: AppController) {
    val app = controller.container
    val scope = rememberCoroutineScope()
    val store = controller.store
    // Only owned items are offered; a null store list counts as empty.
    val effects = store.profileEffects.orEmpty().filter { it.owned }
    val frames = store.avatarFrames.orEmpty().filter { it.owned }
    // The selected ids are re-seeded whenever the worn effect or the user's frame changes. With no
    // effect worn, the effect id is an empty string.
    val effectId = remember(vm.effect) { mutableStateOf(vm.effect?.id.orEmpty()) }
    val frameId = remember(controller.user.avatarFrameId) { mutableStateOf(controller.user.avatarFrameId) }
    val message = remember { mutableStateOf("") }
    // Both grids share message, so a failure from either shows in the single line at the bottom.
    val effectCell = ProfileEffectGridItem(effects, scope, app.apiClient.api, { vm.loadProfileEffect() }, app, effectId, message)
    // The frame grid gets a false flag state of its own, created here.
    val frameCell = AvatarGridItemContent(frames, scope, app.apiClient.api, controller, app, frameId, remember { mutableStateOf(false) }, message)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AppText(app.pickByLanguage("Эффект профиля", "Profile effect", "Profileffekt"), AppTypography.labelLarge)
        LazyVerticalGrid(GridCells.Adaptive(130.dp), Modifier.fillMaxWidth().height(200.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(effects.size) { index -> effectCell.renderItem(this, index) }
        }
        AppText(app.pickByLanguage("Рамка аватара", "Avatar frame", "Avatarrahmen"), AppTypography.labelLarge)
        LazyVerticalGrid(GridCells.Adaptive(110.dp), Modifier.fillMaxWidth().height(150.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(frames.size) { index -> frameCell(this, index) }
        }
        if (message.value.isNotEmpty()) AppText(message.value, AppTypography.bodySmall, color = AppColors.lightRed)
    }
}

/**
 * The own profile's sections in their columns, top above left and right; a section dragged to
 * another place is moved there through [ProfileGestures], which saves the layout.
 */
@Composable
private fun SectionLayoutEditor(vm: ProfileViewModel, controller: AppController, zones: Zones) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Root-coordinate bounds of each section box, updated on every layout, including while
    // sections move during a drag.
    val zoneBounds = remember { mutableStateMapOf<String, Rect>() }
    // Section bounds recorded only while no drag runs, so they keep each section's position from
    // before the drag.
    val startBounds = remember { mutableStateMapOf<String, Rect>() }
    // columnBounds and dragBounds both hold each column's root bounds, indexed 0 top, 1 left, 2
    // right. dragBounds has one separate state per column, and each column's gesture loop receives
    // only its own.
    val columnBounds = remember { mutableStateMapOf<Int, Rect>() }
    val dragBounds = remember { List(3) { mutableStateOf(Rect.Zero) } }
    // sourceZones is reset to the new zones whenever they change. The hover and target zones keep
    // their first value here and are changed only by the gesture loop.
    val sourceZones = remember(zones) { mutableStateOf(zones) }
    val hoverZones = remember { mutableStateOf(zones) }
    val targetZones = remember { mutableStateOf(zones) }
    val isDragging = remember { mutableStateOf(false) }
    val dragLabel = remember { mutableStateOf("") }
    val startRect = remember { mutableStateOf(Rect.Zero) }
    val endRect = remember { mutableStateOf(Rect.Zero) }
    val startOffset = remember { mutableStateOf(Offset.Zero) }
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    val scale = remember { mutableStateOf(1f) }
    // The dragged section's translation. Together with scale, it is applied in graphicsLayer, so
    // the section moves without a new layout pass.
    val offset = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    // Every section key maps to a composable that draws its localized label. content.getValue
    // below throws for any key shown in a column that is missing from this map.
    val content = zones.getAllItems().associateWith<String, @Composable () -> Unit> { key -> { AppText(sectionLabel(controller, key), AppTypography.bodyMedium) } }
    val columns = DesktopColumns(zones.left, zones.right, zones.top)
    val sectionColumn: @Composable (Int, List<String>, Modifier) -> Unit = { index, keys, modifier ->
        Column(
            modifier.heightIn(min = 44.dp)
                .onGloballyPositioned { columnBounds[index] = it.boundsInRoot(); dragBounds[index].value = it.boundsInRoot() }
                .pointerInput(zones) {
                    awaitEachGesture {
                        // Each gesture is passed to runPointerLoop together with all the shared
                        // drag state. The 4 dp value is converted to pixels with the pointer
                        // scope's density.
                        runPointerLoop(
                            zoneBounds, dragBounds[index], content, 4.dp.toPx(), scope, sourceZones, isDragging, offset, startRect, endRect,
                            targetZones, dragLabel, hoverZones, controller.container, controller, vm, columns, startBounds, startOffset,
                            dragOffset, density, index, columnBounds, scale,
                        )
                    }
                }
                .border(1.dp, AppColors.whiteOverlay8)
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            keys.forEach { key ->
                val dragged = isDragging.value && dragLabel.value == key
                Box(
                    Modifier.fillMaxWidth()
                        .onGloballyPositioned { bounds ->
                            zoneBounds[key] = bounds.boundsInRoot()
                            // During a drag startBounds is left unchanged, while zoneBounds keeps
                            // following the moving layout.
                            if (!isDragging.value) startBounds[key] = bounds.boundsInRoot()
                        }
                        .zIndex(if (dragged) 1f else 0f)
                        .graphicsLayer {
                            // Only the dragged box is translated and scaled; the others draw in
                            // place. offset and scale are read inside the layer block, so their
                            // changes redraw the layer without recomposing.
                            if (dragged) {
                                translationX = offset.value.x
                                translationY = offset.value.y
                                scaleX = scale.value
                                scaleY = scale.value
                            }
                        }
                        .paneBackground()
                        .padding(10.dp),
                ) { content.getValue(key)() }
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Index 0 is the full-width top column, and indices 1 and 2 split the row below it
        // equally. These indices match the columnBounds and dragBounds slots.
        sectionColumn(0, zones.top, Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            sectionColumn(1, zones.left, Modifier.weight(1f))
            sectionColumn(2, zones.right, Modifier.weight(1f))
        }
    }
}

/**
 * Maps a block key to its localized title. "about" is the key the editor adds in front, and any
 * key not listed, known or not, gets the Achievements title.
 */
private fun sectionLabel(controller: AppController, key: String): String = when (key) {
    "about" -> controller.container.pickByLanguage("О себе", "About", "\u00dcber mich")
    ProfileLayout.BLOCK_NOW_PLAYING -> controller.container.pickByLanguage("Сейчас играет", "Now playing", "L\u00e4uft gerade")
    ProfileLayout.BLOCK_FAVORITE_GAMES -> controller.container.pickByLanguage("Любимые игры", "Favourite games", "Lieblingsspiele")
    ProfileLayout.BLOCK_SCHEDULE -> controller.container.pickByLanguage("Расписание", "Schedule", "Zeitplan")
    ProfileLayout.BLOCK_SOCIALS -> controller.container.pickByLanguage("Соцсети", "Socials", "Soziale Netzwerke")
    else -> controller.container.pickByLanguage("Достижения", "Achievements", "Erfolge")
}

/**
 * The when covers MainTab with no else branch, so adding a tab fails to compile until it gets a
 * label here.
 */
private fun tabLabel(controller: AppController, tab: MainTab): String = when (tab) {
    MainTab.Posts -> controller.container.pickByLanguage("Посты", "Posts", "Beitr\u00e4ge")
    MainTab.Streams -> controller.container.pickByLanguage("Эфиры", "Streams", "Streams")
    MainTab.Worlds -> controller.container.pickByLanguage("Миры", "Worlds", "Welten")
    MainTab.Gifts -> controller.container.pickByLanguage("Подарки", "Gifts", "Geschenke")
    MainTab.Info -> controller.container.pickByLanguage("Инфо", "Info", "Info")
}

/**
 * The label names the action for each status: remove when friends, cancel when outgoing, accept
 * when incoming, and add for any other value, including an empty one.
 */
private fun friendLabel(controller: AppController, status: String): String = when (status) {
    "friends" -> controller.container.pickByLanguage("Удалить из друзей", "Remove friend", "Freund entfernen")
    "outgoing" -> controller.container.pickByLanguage("Отменить заявку", "Cancel request", "Anfrage zur\u00fcckziehen")
    "incoming" -> controller.container.pickByLanguage("Принять заявку", "Accept request", "Anfrage annehmen")
    else -> controller.container.pickByLanguage("Добавить в друзья", "Add friend", "Als Freund hinzuf\u00fcgen")
}
