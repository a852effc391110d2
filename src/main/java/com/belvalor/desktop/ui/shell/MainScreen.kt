/*
 * Lays out the main window and picks which screen fills its content area. MainScreen stacks an
 * update banner over a row holding the sidebar and a content column, then draws the search overlay
 * and the current toast over that column, and finally emits the app-wide dialogs. RouteContent
 * maps controller.route to a screen, and Sidebar changes that route through
 * controller.replaceRoute, so the two stay in step through the controller's route. Every
 * composable here reads its state from the same AppController, so changes to its fields show up on
 * recomposition. LiveStatus is separate: it builds the title-bar badges from the studio and
 * recorder state.
 */
package com.belvalor.desktop.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.recording.RecordingState
import com.belvalor.desktop.app.search.SearchOverlay
import com.belvalor.desktop.app.sync.RequiredUpdateDialog
import com.belvalor.desktop.app.sync.UpdateBanner
import com.belvalor.desktop.leaderboard.ui.RatingScreen
import com.belvalor.desktop.notifications.NotificationsScreen
import com.belvalor.desktop.profile.ProfileScreen
import com.belvalor.desktop.ui.auth.LoginApprovalHost
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.paneBackground
import com.belvalor.desktop.ui.feed.AnnouncementCard
import com.belvalor.desktop.ui.feed.HashtagPostsScreen
import com.belvalor.desktop.ui.feed.HashtagsScreen
import com.belvalor.desktop.ui.feed.HomeScreen
import com.belvalor.desktop.ui.main.ScaleDisposer
import com.belvalor.desktop.ui.main.ScaleTokens
import com.belvalor.desktop.ui.main.ScaledContent
import com.belvalor.desktop.ui.main.ScreenshotSheet
import com.belvalor.desktop.ui.moderation.ModerationScreen
import com.belvalor.desktop.ui.settings.SettingsScreen
import com.belvalor.desktop.ui.servers.ServersScreen
import com.belvalor.desktop.ui.shop.RewardsScreen
import com.belvalor.desktop.ui.shop.ShopScreen
import com.belvalor.desktop.ui.stream.LiveBadge
import com.belvalor.desktop.ui.stream.StreamsScreen
import com.belvalor.desktop.ui.connect.CallPanel
import com.belvalor.desktop.ui.connect.ConnectScreen
import com.belvalor.desktop.ui.connect.VoiceRoomScreen
import com.belvalor.desktop.ui.stream.StudioScreen
import com.belvalor.desktop.ui.stream.WatchScreen
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography

/**
 * Hands app and the caller's content straight to ScaledContent, with nothing added here.
 */
@Composable
fun AppShell(app: AppViewModel, content: @Composable () -> Unit) = ScaledContent(app, content)

/** The main window's content: the sidebar, the current route's screen, toasts and the app-wide dialogs. */
@Composable
fun MainScreen(controller: AppController) {
    // Keyed on controller, so home data loads once when the screen enters composition and again
    // only if a different controller instance is passed.
    LaunchedEffect(controller) { controller.loadHomeData() }
    // Background work, calls and playback stop when the main window goes away.
    DisposableEffect(controller) { ScaleDisposer(controller) }
    // The banner takes only its own height, and the row below it gets the rest of the window
    // height.
    Column(Modifier.fillMaxSize()) {
        UpdateBanner(controller)
        Row(Modifier.fillMaxSize()) {
            // The sidebar comes first in the row and the content Box is weighted, so the content
            // takes whatever width the sidebar leaves.
            Sidebar(controller)
            Box(Modifier.weight(1f).fillMaxHeight()) {
                Column(Modifier.fillMaxSize()) {
                    // The announcement card and call panel sit above the route screen and take
                    // only their own height, so the weighted route Box gets the remaining space.
                    controller.announcement?.let { AnnouncementCard(it, controller) }
                    CallPanel(controller)
                    Box(Modifier.weight(1f).fillMaxWidth()) { RouteContent(controller) }
                }
                // A Box draws later children on top, so the search overlay covers the route
                // content, and the toast, drawn after it, covers both.
                SearchOverlay(controller)
                // The toast shows only while controller.toast is non-null and is pinned to the
                // bottom centre of the content area, not of the whole window.
                controller.toast?.let { text ->
                    AppText(
                        text,
                        AppTypography.bodyMedium,
                        Modifier.align(Alignment.BottomCenter).padding(16.dp)
                            .background(AppColors.brandTeal, AppAssets.cutSmall).padding(horizontal = 14.dp, vertical = 8.dp),
                        color = AppColors.paleMint,
                    )
                }
            }
        }
    }
    // These dialogs are emitted after the main column, outside the sidebar and content row, so
    // none of them is laid out inside that row.
    RequiredUpdateDialog(controller)
    LoginApprovalHost(controller)
    ScreenshotSheet(controller)
}

@Composable
private fun RouteContent(controller: AppController) {
    // Routes that carry data pass it on, such as the hashtag name, the settings pane, the profile
    // user id or the rewards start tab. Any route not listed here leaves the content area empty.
    when (val route = controller.route) {
        AppDestination.HomeDestination -> HomeScreen(controller)
        AppDestination.HashtagsDestination -> HashtagsScreen(controller)
        is AppDestination.HashtagPostsDestination -> HashtagPostsScreen(route.name, controller)
        AppDestination.StreamsDestination -> StreamsScreen(controller)
        AppDestination.WatchDestination -> WatchScreen(controller)
        AppDestination.StudioDestination -> StudioScreen(controller)
        AppDestination.NotificationsDestination -> NotificationsScreen(controller)
        AppDestination.RatingDestination -> RatingScreen(controller)
        is AppDestination.SettingsDestination -> SettingsScreen(controller, route.pane)
        AppDestination.ServersDestination -> ServersScreen(controller)
        is AppDestination.ProfileDestination -> ProfileScreen(controller, (controller.route as AppDestination.ProfileDestination).userId)
        AppDestination.ConnectDestination -> ConnectScreen(controller)
        AppDestination.ShopDestination -> ShopScreen(controller)
        is AppDestination.RewardsDestination -> RewardsScreen(controller, (controller.route as AppDestination.RewardsDestination).initialTab)
        AppDestination.ModerationDestination -> ModerationScreen(controller)
        AppDestination.VoiceDestination -> VoiceRoomScreen(controller)
        else -> Unit
    }
}

@Composable
private fun Sidebar(controller: AppController) {
    val app = controller.container
    val unread = controller.notifications.unreadCount
    // The sidebar entries are built on every recomposition. With 3 unread notifications the label
    // reads "Notifications (3)", and with 0 it has no suffix.
    val items = listOf(
        AppDestination.HomeDestination to app.pickByLanguage("Главная", "Home", "Startseite"),
        AppDestination.HashtagsDestination to app.pickByLanguage("Хештеги", "Hashtags", "Hashtags"),
        AppDestination.StreamsDestination to app.pickByLanguage("Эфиры", "Streams", "Streams"),
        AppDestination.WatchDestination to app.pickByLanguage("Просмотр", "Watch", "Zuschauen"),
        AppDestination.StudioDestination to app.pickByLanguage("Студия", "Studio", "Studio"),
        AppDestination.NotificationsDestination to app.pickByLanguage("Уведомления", "Notifications", "Benachrichtigungen") +
            (if (unread > 0) " ($unread)" else ""),
        AppDestination.RatingDestination to app.pickByLanguage("Рейтинг", "Rating", "Rangliste"),
        AppDestination.SettingsDestination() to app.pickByLanguage("Настройки", "Settings", "Einstellungen"),
        AppDestination.ServersDestination to app.pickByLanguage("Сервера", "Servers", "Server"),
        AppDestination.ProfileDestination(controller.user.userId) to app.pickByLanguage("Профиль", "Profile", "Profil"),
        AppDestination.ConnectDestination to app.pickByLanguage("Чаты", "Chats", "Chats"),
        AppDestination.VoiceDestination to app.pickByLanguage("Голос", "Voice", "Sprache"),
        AppDestination.ShopDestination to app.pickByLanguage("Магазин", "Shop", "Shop"),
        AppDestination.RewardsDestination() to app.pickByLanguage("Награды", "Rewards", "Belohnungen"),
        *(if (controller.canModerate()) arrayOf(AppDestination.ModerationDestination to app.pickByLanguage("Модерация", "Moderation", "Moderation")) else emptyArray()),
    )
    // The width is fixed by ScaleTokens.collapsedWidth, and names and labels are limited to one
    // line so they stay within that width.
    Column(
        Modifier.width(ScaleTokens.collapsedWidth).fillMaxHeight().paneBackground().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        AppText(controller.user.displayName, AppTypography.titleMedium, maxLines = 1)
        // The coin line appears only when walletCoins is non-null.
        controller.walletCoins?.let { AppText("$it " + app.pickByLanguage("коинов", "coins", "Coins"), AppTypography.bodySmall) }
        // The button flips isSearchOpen, which SearchOverlay reads in MainScreen, so a second
        // press closes the search.
        AppTextButton(app.pickByLanguage("Поиск", "Search", "Suche"), { controller.isSearchOpen = !controller.isSearchOpen })
        items.forEach { (destination, label) ->
            val selected = controller.route == destination
            AppText(
                label,
                AppTypography.bodyLarge,
                Modifier.fillMaxWidth()
                    .background(if (selected) AppColors.whiteOverlay15 else AppColors.whiteOverlay8, AppAssets.cutSmall)
                    .clickable { controller.replaceRoute(destination) }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                color = if (selected) AppColors.warningAmber else AppColors.paleMint,
                maxLines = 1,
            )
        }
    }
}

/** The title bar's LIVE and REC badges. */
@Composable
fun LiveStatus(controller: AppController) {
    // Both badges can appear together, LIVE for the user's own live stream followed by the
    // recorder badge.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        if (controller.studio.isOwnStreamLive()) LiveBadge("LIVE", color = AppColors.lightRed)
        // Recording shows a red REC badge and Paused shows "REC ||" in the default badge colour.
        // Any other state shows no recorder badge.
        when (controller.recorder.state) {
            RecordingState.Recording -> LiveBadge("REC", color = AppColors.lightRed)
            RecordingState.Paused -> LiveBadge("REC ||")
            else -> Unit
        }
    }
}
