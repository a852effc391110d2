/*
 * Renders the desktop notifications feed held by the controller's notification view model and
 * sends every user action back to that view model. While the screen is composed, a loop reloads
 * the feed every 15 seconds. A second effect reports the index of the last visible row to a
 * NotificationScrollCollector, and it restarts whenever the item count changes. The layout is a
 * header with the unread count and a "mark all read" button, then a row of filter chips, then one
 * of four bodies: an error, loading text, an empty placeholder or the lazy list of NotificationRow
 * items. Each user-facing string is chosen through pickByLanguage from a Russian, English and
 * German variant.
 */
package com.belvalor.desktop.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.notifications.NotificationHelper
import com.belvalor.desktop.app.notifications.NotificationTextFormatter
import com.belvalor.desktop.app.notifications.NotificationViewModel
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppIcons
import androidx.compose.foundation.Image
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.FramedAvatar
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.servers.FilterChip
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.domain.model.AppNotification
import com.belvalor.shared.ui.util.formatRelativeTime

import kotlinx.coroutines.delay

/**
 * Reads the view model state directly, so the header, chips and body recompose whenever that state
 * changes.
 */
@Composable
fun NotificationsScreen(controller: AppController) {
    val appViewModel = controller.container
    val notificationVm = controller.notifications
    // Remembered so the scroll position survives recomposition; the scroll effect below also reads
    // it.
    val listState = rememberLazyListState()

    // Пока экран открыт, лента перечитывается по таймеру.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it starts once when the screen enters composition and is
        // cancelled when the screen leaves. The first reload runs at once, and cancellation takes
        // effect at the delay suspension point.
        while (true) {
            notificationVm.reload()
            delay(NOTIFICATION_POLL_INTERVAL_MS)
        }
    }

    // Used as an effect key. When the list grows or shrinks, the collector restarts and gets the
    // current index again, because snapshotFlow only emits values that differ from its previous
    // one.
    val itemCount = notificationVm.items.size
    // Индекс последнего видимого элемента уходит в коллектор ленты.
    LaunchedEffect(listState, itemCount) {
        snapshotFlow { lastVisibleIndex(listState) }
            .collect(NotificationScrollCollector(notificationVm))
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 14.dp, top = 14.dp, end = 14.dp),
    ) {
        // Заголовок; слева отступ, когда можно вернуться назад.
        Row(
            modifier = Modifier.padding(start = if (controller.canGoBack()) 42.dp else 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) makes the title block take the free width, which pushes the optional
            // button to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                AppText(
                    text = appViewModel.pickByLanguage("Уведомления", "Notifications", "Benachrichtigungen"),
                    style = AppTypography.headlineLarge,
                )
                // Shows "New: N" when unreadCount is above zero and "Nothing new" otherwise.
                AppText(
                    text = if (notificationVm.unreadCount > 0)
                        appViewModel.pickByLanguage(
                            "Новых: ${notificationVm.unreadCount}",
                            "New: ${notificationVm.unreadCount}",
                            "Neu: ${notificationVm.unreadCount}",
                        )
                    else appViewModel.pickByLanguage("Новых нет", "Nothing new", "Nichts Neues"),
                    style = AppTypography.bodyMedium,
                )
            }
            // The button exists only while something is unread, so it disappears once the count
            // drops to zero.
            if (notificationVm.unreadCount > 0) {
                AppButton(
                    text = appViewModel.pickByLanguage("Прочитать все", "Mark all read", "Alle gelesen"),
                    onClick = { markAllRead(notificationVm) },
                    role = com.belvalor.desktop.ui.components.DisplayRole.Secondary,
                    height = 34.dp,
                    compact = true,
                )
            }
        }

        // Категории — ряд чипов-фильтров.
        Row(
            modifier = Modifier
                .padding(vertical = 10.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // In each pair, the first value is compared with notificationVm.filter and passed to
            // changeFilter, and the second is the chip label. For example, tapping the "Likes"
            // chip calls changeFilter("likes"), and then that chip alone is selected.
            listOf(
                "all" to appViewModel.pickByLanguage("Все", "All", "Alle"),
                "messages" to appViewModel.pickByLanguage("Сообщения", "Messages", "Nachrichten"),
                "friends" to appViewModel.pickByLanguage("Запросы в друзья", "Friend requests", "Anfragen"),
                "system" to appViewModel.pickByLanguage("Система", "System", "System"),
                "likes" to appViewModel.pickByLanguage("Лайки", "Likes", "Likes"),
                "posts" to appViewModel.pickByLanguage("Посты", "Posts", "Beiträge"),
                "comments" to appViewModel.pickByLanguage("Комментарии", "Comments", "Kommentare"),
                "followers" to appViewModel.pickByLanguage("Подписчики", "Followers", "Follower"),
            ).forEach { (filterValue, filterLabel) ->
                FilterChip(
                    text = filterLabel,
                    selected = notificationVm.filter == filterValue,
                    onClick = { setCategory(notificationVm, filterValue) },
                )
            }
        }

        val loadError = notificationVm.errorMessage
        val items = notificationVm.items
        // The branches are checked in order, and every one except the last needs an empty list. A
        // load error therefore shows only when there are no items; once items exist, the list is
        // drawn and the error is not displayed. If the list is empty with no error, the result
        // depends on the polling flag: false shows the loading text, and true shows the empty
        // placeholder.
        when {
            items.isEmpty() && loadError != null ->
                AppText(
                    text = loadError,
                    style = AppTypography.bodyMedium,
                    color = AppColors.lightRed,
                )

            items.isEmpty() && !notificationVm.polling ->
                AppText(
                    text = appViewModel.pickByLanguage("Загрузка…", "Loading…", "Laden…"),
                    style = AppTypography.bodyMedium,
                )

            items.isEmpty() ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        PkIcon(
                            icon = AppIcons.bell,
                            size = 44.dp,
                            tint = AppColors.successGreen,
                        )
                        AppText(
                            text = appViewModel.pickByLanguage(
                                "Здесь пока пусто",
                                "Nothing here yet",
                                "Noch nichts da",
                            ),
                            style = AppTypography.bodyMedium,
                        )
                    }
                }

            else ->
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Passes this LazyListScope so the helper can add the rows and the optional
                    // footer.
                    buildNotificationList(
                        notificationVm = notificationVm,
                        controller = controller,
                        appViewModel = appViewModel,
                        scope = this,
                    )
                }
        }
    }
}

/**
 * Draws one notification as a clickable card: a leading icon or avatar, a title, the formatted
 * text, a time or live label, optional action buttons and an unread marker.
 */
@Composable
internal fun NotificationRow(
    notification: AppNotification,
    controller: AppController,
) {
    val appViewModel = controller.container
    val notificationVm = controller.notifications
    // The "mission_completed" type takes priority over the actor checks for both the leading icon
    // and the title.
    val isMissionCompleted = notification.type == "mission_completed"
    // A null or blank actorUserId counts as having no actor.
    val hasNoActor = notification.actorUserId.isNullOrBlank()

    // Unread cards get an amber-tinted background and border, and read cards get brandBlue with an
    // 8% white border. indication = null removes the visual press feedback. The remembered
    // interaction source stays the same across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppAssets.cutLarge)
            .background(
                if (notification.isRead) AppColors.brandBlue
                else AppColors.warningAmber.copy(alpha = 0.10f)
            )
            .border(
                1.dp,
                if (notification.isRead) AppColors.whiteOverlay8
                else AppColors.warningAmber.copy(alpha = 0.30f),
                AppAssets.cutLarge,
            )
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { onNotificationClick(notificationVm, notification) }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Picks the leading image in this order: a check badge for a completed mission, the app
        // icon when there is no actor, and otherwise the actor's framed avatar.
        when {
            isMissionCompleted ->
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(AppAssets.cutMedium)
                        .background(AppColors.warningAmber.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    PkIcon(
                        icon = AppIcons.check,
                        size = 22.dp,
                        tint = AppColors.warningAmber,
                    )
                }
            hasNoActor -> Image(
                AppIcons.appIcon,
                null,
                Modifier.size(42.dp),
            )
            else -> FramedAvatar(
                url = DefaultArtCache.resolveUrl(
                    notification.actorAvatarUri,
                    notification.actorAvatarId.orEmpty(),
                ),
                name = notification.actorDisplayName.orEmpty(),
                frameId = notification.actorAvatarFrameId.orEmpty(),
                size = 42.dp,
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // For non-mission rows, the title falls back in order: display name, then username,
            // then a fixed literal if there is no actor, then a localized "unknown". For example,
            // a null display name with username "x" shows "x".
            AppText(
                text = if (isMissionCompleted) {
                    appViewModel.pickByLanguage(
                        "Миссия выполнена",
                        "Mission complete",
                        "Mission abgeschlossen",
                    )
                } else {
                    notification.actorDisplayName
                        ?: notification.actorUsername
                        ?: if (hasNoActor) "Pickle"
                        else appViewModel.pickByLanguage("неизвестный", "unknown", "unbekannt")
                },
                style = AppTypography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                maxLines = 1,
                color = if (isMissionCompleted) AppColors.warningAmber
                else AppColors.paleMint,
            )
            // The body text comes from NotificationTextFormatter in the current language. Its
            // colour shifts to successGreen once the notification is read.
            AppText(
                text = NotificationTextFormatter.formatNotification(
                    notification,
                    appViewModel.language,
                ),
                style = AppTypography.bodyMedium,
                color = if (notification.isRead) AppColors.successGreen
                else AppColors.paleMint,
            )
            // Live-stream notifications show a "Live now" label in place of the relative
            // timestamp.
            if (notification.type == "live_stream") {
                AppText(
                    text = appViewModel.pickByLanguage("Прямой эфир", "Live now", "Jetzt live"),
                    style = AppTypography.bodySmall.copy(fontWeight = FontWeight.Bold),
                    color = AppColors.lightOrange,
                )
            } else {
                AppText(
                    text = formatRelativeTime(notification.createdAt, appViewModel.language),
                    style = AppTypography.bodySmall,
                )
            }
            // Кнопки принятия/отклонения заявки в друзья.
            val requestId = NotificationHelper.parseRequestId(notification)
            // The accept and decline buttons appear only for a "friend_request" whose request id
            // can be parsed and is not in handledRequestIds. Adding the id to that set hides the
            // buttons.
            if (
                notification.type == "friend_request" &&
                requestId != null &&
                requestId !in notificationVm.handledRequestIds
            ) {
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    AppButton(
                        text = appViewModel.pickByLanguage("Принять", "Accept", "Annehmen"),
                        onClick = { acceptRequest(notificationVm, notification) },
                        height = 28.dp,
                        compact = true,
                    )
                    AppButton(
                        text = appViewModel.pickByLanguage("Отклонить", "Decline", "Ablehnen"),
                        onClick = { declineRequest(notificationVm, notification) },
                        role = com.belvalor.desktop.ui.components.DisplayRole.Secondary,
                        height = 28.dp,
                        compact = true,
                    )
                }
            }
            // This check is separate from the type checks: any notification from which a birthday
            // user id can be extracted gets the button.
            if (NotificationHelper.getBirthdayUserId(notification) != null) {
                AppButton(
                    text = appViewModel.pickByLanguage(
                        "Поздравить",
                        "Say happy birthday",
                        "Gratulieren",
                    ),
                    onClick = { sendBirthdayWish(notificationVm, notification) },
                    modifier = Modifier.padding(top = 4.dp),
                    height = 28.dp,
                    compact = true,
                )
            }
        }

        // An 8dp amber square marks unread rows. It has no clip, so it stays square.
        if (!notification.isRead) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(AppColors.warningAmber),
            )
        }
    }
}

/**
 * Adds one item per notification, keyed by its id, so rows keep their identity when the list
 * changes. LazyColumn rejects duplicate keys, so ids must be unique within items.
 */
private fun buildNotificationList(
    notificationVm: NotificationViewModel,
    controller: AppController,
    appViewModel: AppViewModel,
    scope: LazyListScope,
) {
    val items = notificationVm.items
    scope.items(
        items.size,
        key = { index -> notificationKey(items[index]) },
    ) { index ->
        NotificationRow(items[index], controller)
    }
    // The footer uses the key "more", which must not equal any notification id.
    if (notificationVm.loadingMore) {
        scope.item(key = "more") { LoadingItem(appViewModel) }
    }
}

/**
 * Returns the index of the last laid-out item, and that can be the loading footer. It returns 0
 * when nothing is laid out. For example, with rows 0–9 on screen, it returns 9.
 */
private fun lastVisibleIndex(state: LazyListState): Int =
    state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0

/**
 * This and the wrappers below map UI callbacks one-to-one onto view model calls, so the
 * composables never name those methods directly.
 */
private fun markAllRead(vm: NotificationViewModel) = vm.markAllRead()

private fun setCategory(vm: NotificationViewModel, category: String) = vm.changeFilter(category)

private fun notificationKey(notification: AppNotification): Any = notification.id

private fun onNotificationClick(vm: NotificationViewModel, notification: AppNotification) =
    vm.openNotification(notification)

/**
 * Accept and decline share respondToFriendRequest and differ only in the accept flag.
 */
private fun acceptRequest(vm: NotificationViewModel, notification: AppNotification) =
    vm.respondToFriendRequest(notification, accept = true)

private fun declineRequest(vm: NotificationViewModel, notification: AppNotification) =
    vm.respondToFriendRequest(notification, accept = false)

/**
 * The birthday button only calls openChatFor; nothing is sent from this screen.
 */
private fun sendBirthdayWish(vm: NotificationViewModel, notification: AppNotification) =
    vm.openChatFor(notification)

/** Как часто лента уведомлений перечитывается, пока экран открыт. */
private const val NOTIFICATION_POLL_INTERVAL_MS = 15_000L

/**
 * The LazyItemScope receiver restricts this to use inside a lazy list item. The text matches the
 * screen-level loading text.
 */
@Composable
private fun LazyItemScope.LoadingItem(appViewModel: AppViewModel) {
    AppText(
        text = appViewModel.pickByLanguage("Загрузка…", "Loading…", "Laden…"),
        style = AppTypography.bodyMedium,
        modifier = Modifier.padding(10.dp),
    )
}
