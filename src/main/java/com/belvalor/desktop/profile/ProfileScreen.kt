package com.belvalor.desktop.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.ProfileShowcase
import com.belvalor.shared.domain.model.ProfileLayout
import com.belvalor.shared.domain.model.UserProfile
import java.io.File
import kotlinx.coroutines.launch

/** A user's profile: header, actions, socials and the tabs from [MainTab]. */
@Composable
fun ProfileScreen(controller: AppController, userId: String) {
    val app = controller.container
    val scope = rememberCoroutineScope()
    val vm = remember(userId) { ProfileViewModel(controller, userId, scope) }
    LaunchedEffect(vm) { vm.loadProfileData() }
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
            vm.message?.let { text -> item { ErrorCard(text, controller, { vm.loadProfileData() }) } }
            if (profile == null) {
                item { loadingBar(Modifier.fillMaxWidth()) }
                return@LazyColumn
            }
            item { ProfileHeader(vm, profile, controller) { editing.value = true } }
            item { SocialsBlock(profile, vm, controller, AppColors.successGreen, vm.isOwnProfile) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    MainTab.entries.forEach { tab -> FilterChip(tabLabel(controller, tab), vm.tab == tab) { vm.tab = tab } }
                }
            }
            when (vm.tab) {
                MainTab.Posts -> {
                    val posts = PostItemRenderer(vm.favoriteIds, controller, 640f, true, true, false)
                    items(vm.favoriteIds.size, key = { vm.favoriteIds[it] }) { with(posts) { RenderItem(it) } }
                    item {
                        if (vm.isRefreshing) {
                            loadingBar(Modifier.fillMaxWidth())
                        } else if (vm.canLoadMore) {
                            AppTextButton(app.pickByLanguage("Показать ещё", "Load more", "Mehr laden"), { vm.loadPosts() })
                        }
                    }
                }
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
                        AppText(app.pickByLanguage(gift.nameRu, gift.nameEn, gift.nameDe), AppTypography.bodyLarge, Modifier.weight(1f))
                        if (vm.isOwnProfile) {
                            AppTextButton(
                                if (gift.hidden) app.pickByLanguage("Показать", "Show", "Zeigen") else app.pickByLanguage("Скрыть", "Hide", "Ausblenden"),
                                { vm.setGiftHidden(gift, !gift.hidden) },
                                compact = true,
                            )
                            AppTextButton(app.pickByLanguage("Продать", "Sell", "Verkaufen") + " (${gift.payout})", { vm.sellGift(gift) }, compact = true)
                        }
                    }
                }
                MainTab.Info -> {
                    ProfileViewModel.parseAge(profile.birthDate)?.let { age ->
                        item { StatLine(app.pickByLanguage("Возраст", "Age", "Alter"), age.toString()) }
                    }
                    profile.favoriteGames.orEmpty().forEach { game -> item { StatLine(app.pickByLanguage("Любимая игра", "Favourite game", "Lieblingsspiel"), game) } }
                    if (vm.isOwnProfile) {
                        item { AppTextButton(app.pickByLanguage("Выбрать игры", "Choose games", "Spiele w\u00e4hlen"), { choosingGames.value = true }) }
                    }
                    items(vm.achievements) { achievement -> StatLine(achievement.name, achievement.title) }
                    if (vm.isOwnProfile) item { ShowcaseRow(vm, controller) }
                    if (vm.isOwnProfile) {
                        val zones = ColumnLayoutResolver.split(listOf("about") + ProfileLayout.DEFAULT_BLOCKS, profile.profileLayout?.desktop)
                        item { AppText(app.pickByLanguage("Разделы профиля", "Profile sections", "Profilbereiche"), AppTypography.labelLarge) }
                        listOf(zones.top, zones.left, zones.right).forEachIndexed { zone, keys ->
                            keys.forEachIndexed { index, key -> item { SectionRow(vm, controller, zones, zone, index, key) } }
                        }
                    }
                }
            }
        }
        ListScrollbar(listState, Modifier.align(Alignment.CenterEnd))
    }
    if (editing.value) vm.profile?.let { ProfileEditDialog(vm, it, controller) { editing.value = false } }
    if (choosingGames.value) vm.profile?.let { FavoriteGamesDialog(vm, it, controller) { choosingGames.value = false } }
}

/** The own favourite games, picked from the stream games through [GameGridItem]. */
@Composable
private fun FavoriteGamesDialog(vm: ProfileViewModel, profile: UserProfile, controller: AppController, onClose: () -> Unit) {
    val app = controller.container
    val selected = remember { mutableStateOf(profile.favoriteGames.orEmpty()) }
    val grid = GameGridItem(vm.streamGames, selected, app)
    PkDialog(onClose) {
        AppText(app.pickByLanguage("Любимые игры", "Favourite games", "Lieblingsspiele"), AppTypography.headlineMedium)
        LazyVerticalGrid(GridCells.Adaptive(96.dp), Modifier.fillMaxWidth().height(320.dp)) {
            items(vm.streamGames.size) { index -> with(grid) { renderGameItem(index) } }
        }
        AppButton(
            app.pickByLanguage("Сохранить", "Save", "Speichern"),
            { vm.updateFavoriteGames(selected.value); onClose() },
            fillWidth = true,
        )
    }
}

@Composable
private fun ProfileHeader(vm: ProfileViewModel, profile: UserProfile, controller: AppController, onEdit: () -> Unit) {
    val app = controller.container
    val cropFile = remember { mutableStateOf<File?>(null) }
    cropFile.value?.let { file ->
        AvatarCropDialog(file, controller, { cropFile.value = null }) { crop -> cropFile.value = null; crop?.let { vm.uploadAvatar(file, it) } }
    }
    Column(Modifier.fillMaxWidth().paneBackground(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.fillMaxWidth().height(140.dp)) {
            DefaultArtCache.resolveUrl(profile.coverUri, profile.coverId)?.let { PkPicture(it, Modifier.fillMaxSize()) }
            ProfileEffectView(vm.effect, Modifier.fillMaxSize())
        }
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            FramedAvatar(DefaultArtCache.resolveUrl(profile.avatarUri, profile.avatarId), profile.displayName, profile.avatarFrameId, 72.dp)
            Column(Modifier.weight(1f)) {
                AppText(profile.displayName, AppTypography.headlineMedium, maxLines = 1)
                AppText("@" + profile.username.removePrefix("@"), AppTypography.bodySmall, maxLines = 1)
                if (profile.bio.isNotBlank()) AppText(profile.bio, AppTypography.bodyMedium)
            }
        }
        Column(Modifier.padding(horizontal = 12.dp)) {
            StatLine(app.pickByLanguage("Посты", "Posts", "Beitr\u00e4ge"), profile.posts.toString())
            StatLine(app.pickByLanguage("Подписчики", "Followers", "Follower"), profile.followers.toString())
            StatLine(app.pickByLanguage("Подписки", "Following", "Folgt"), profile.following.toString())
            StatLine(app.pickByLanguage("Лайки профиля", "Profile likes", "Profil-Likes"), vm.likeState.count.toString())
        }
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (vm.isOwnProfile) {
                AppButton(app.pickByLanguage("Изменить", "Edit", "Bearbeiten"), onEdit)
                AppButton(app.pickByLanguage("Аватар", "Avatar", "Avatar"), { cropFile.value = chooseFiles(false).firstOrNull() }, role = DisplayRole.Secondary)
                AppButton(
                    app.pickByLanguage("Обложка", "Cover", "Titelbild"),
                    { chooseFiles(false).firstOrNull()?.let { vm.uploadCover(it) } },
                    role = DisplayRole.Secondary,
                )
            } else {
                val following = controller.callManager.isFollowing(vm.userId)
                AppButton(
                    if (following) app.pickByLanguage("Отписаться", "Unfollow", "Entfolgen") else app.pickByLanguage("Подписаться", "Follow", "Folgen"),
                    { controller.callManager.toggleFollow(vm.userId) },
                )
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
    val displayName = remember { mutableStateOf(profile.displayName) }
    val handle = remember { mutableStateOf(profile.username.removePrefix("@")) }
    val bio = remember { mutableStateOf(profile.bio) }
    val note = remember { mutableStateOf(profile.profileNote) }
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
                saving.value = true
                error.value = ""
                val action = SaveProfileAction(
                    app.apiClient.api, profile, displayName, handle, bio, note,
                    { controller.onProfileLoaded(it); vm.updateProfile(it) }, onClose, app, error, saving,
                )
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
    val modes = listOf<Pair<String, suspend () -> ProfileShowcase>>(
        "steam" to { SteamShowcaseModeSetter(api).execute() },
        "spotify" to { SpotifyShowcaseModeSetter(api).execute() },
        "none" to { NoneShowcaseModeSetter(api).execute() },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        AppText(app.pickByLanguage("Витрина", "Showcase", "Vitrine"), AppTypography.bodyMedium, Modifier.weight(1f))
        modes.forEach { (mode, request) ->
            val label = if (mode == "none") app.pickByLanguage("Нет", "None", "Keine") else mode.replaceFirstChar { it.uppercase() }
            FilterChip(label, vm.showcase?.mode == mode) { if (!loading.value) launchShowcaseAction(scope, loading, error, vm, app, request) }
        }
    }
    error.value?.let { AppText(it, AppTypography.bodySmall, color = AppColors.lightRed) }
}

/** One profile section with its column (top, left, right) and a move up within it. */
@Composable
private fun SectionRow(vm: ProfileViewModel, controller: AppController, zones: Zones, zone: Int, index: Int, key: String) {
    val app = controller.container
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        AppText(sectionLabel(controller, key), AppTypography.bodyMedium, Modifier.weight(1f))
        listOf(app.pickByLanguage("Сверху", "Top", "Oben"), app.pickByLanguage("Слева", "Left", "Links"), app.pickByLanguage("Справа", "Right", "Rechts"))
            .forEachIndexed { target, label -> FilterChip(label, zone == target) { vm.saveLayout(zones.withItemAt(target, Int.MAX_VALUE, key)) } }
        if (index > 0) AppTextButton("↑", { vm.saveLayout(zones.withItemAt(zone, index - 1, key)) }, compact = true)
    }
}

private fun sectionLabel(controller: AppController, key: String): String = when (key) {
    "about" -> controller.container.pickByLanguage("О себе", "About", "\u00dcber mich")
    ProfileLayout.BLOCK_NOW_PLAYING -> controller.container.pickByLanguage("Сейчас играет", "Now playing", "L\u00e4uft gerade")
    ProfileLayout.BLOCK_FAVORITE_GAMES -> controller.container.pickByLanguage("Любимые игры", "Favourite games", "Lieblingsspiele")
    ProfileLayout.BLOCK_SCHEDULE -> controller.container.pickByLanguage("Расписание", "Schedule", "Zeitplan")
    ProfileLayout.BLOCK_SOCIALS -> controller.container.pickByLanguage("Соцсети", "Socials", "Soziale Netzwerke")
    else -> controller.container.pickByLanguage("Достижения", "Achievements", "Erfolge")
}

private fun tabLabel(controller: AppController, tab: MainTab): String = when (tab) {
    MainTab.Posts -> controller.container.pickByLanguage("Посты", "Posts", "Beitr\u00e4ge")
    MainTab.Streams -> controller.container.pickByLanguage("Эфиры", "Streams", "Streams")
    MainTab.Worlds -> controller.container.pickByLanguage("Миры", "Worlds", "Welten")
    MainTab.Gifts -> controller.container.pickByLanguage("Подарки", "Gifts", "Geschenke")
    MainTab.Info -> controller.container.pickByLanguage("Инфо", "Info", "Info")
}

private fun friendLabel(controller: AppController, status: String): String = when (status) {
    "friends" -> controller.container.pickByLanguage("Удалить из друзей", "Remove friend", "Freund entfernen")
    "outgoing" -> controller.container.pickByLanguage("Отменить заявку", "Cancel request", "Anfrage zur\u00fcckziehen")
    "incoming" -> controller.container.pickByLanguage("Принять заявку", "Accept request", "Anfrage annehmen")
    else -> controller.container.pickByLanguage("Добавить в друзья", "Add friend", "Als Freund hinzuf\u00fcgen")
}
