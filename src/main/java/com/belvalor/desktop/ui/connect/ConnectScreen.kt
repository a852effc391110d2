/*
 * Draws the desktop messaging area: a left pane that switches between the chat list, the community
 * list and call history, and a right pane that shows the open conversation. ConnectScreen reads
 * all list, tab and query state from controller.chat and hands the active ChatViewModel to
 * Conversation. Conversation turns the messages into a timeline with timelineOf and renders each
 * entry through renderConversationRow, which gives gifts, world invites, files, voice notes,
 * pictures and videos their own cards. Actions flow back the other way: rows call the view model
 * (reply, edit, select, pin, react, retry) or the controller (open a chat, open media, show a
 * toast). The Media and Info panes of a direct chat keep their own state keyed on the chat, so
 * opening another chat resets them.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import com.belvalor.desktop.ui.components.AnimatedImage
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.net.StickerCache
import androidx.compose.foundation.layout.size
import com.belvalor.shared.data.network.CommonCommunity
import kotlinx.coroutines.launch
import com.belvalor.shared.data.network.ChatMediaItem
import com.belvalor.desktop.ui.components.PkDialog
import com.belvalor.desktop.app.chat.ChatTarget
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.currentComposer
import androidx.compose.foundation.layout.height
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.ChatLine
import com.belvalor.desktop.app.chat.ChatListItem
import com.belvalor.desktop.app.chat.ChatType
import com.belvalor.desktop.app.chat.ChatViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.desktop.app.chat.HomeTab
import com.belvalor.desktop.app.chat.MessageFormatter
import com.belvalor.desktop.app.chat.SendStatus
import com.belvalor.desktop.ui.common.ErrorCard
import com.belvalor.desktop.ui.components.AppAvatar
import com.belvalor.desktop.ui.components.FramedAvatar
import com.belvalor.desktop.ui.util.parseColorOrNull
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.SectionTitle
import com.belvalor.desktop.ui.components.loadingBar
import com.belvalor.desktop.ui.components.paneBackground
import com.belvalor.desktop.ui.feed.PostListWithComments
import com.belvalor.desktop.ui.servers.FilterChip
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.CallHistoryItem
import com.belvalor.shared.data.network.Community
import com.belvalor.shared.data.network.CommunityChatGroup
import com.belvalor.shared.data.network.DirectConversation
import com.belvalor.shared.domain.model.UserProfile
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalWindowInfo
import com.belvalor.desktop.core.NativeFileDialog
import com.belvalor.desktop.media.MediaCache
import com.belvalor.desktop.media.VoicePlayer
import com.belvalor.desktop.media.WaveformBars
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.components.VideoPoster
import com.belvalor.desktop.ui.feed.RichTextView
import com.belvalor.desktop.ui.servers.PasswordPrompt
import com.belvalor.desktop.ui.stream.showGiftArt
import com.belvalor.shared.data.network.ChatFileInfo
import com.belvalor.shared.data.network.DirectMessageGift
import com.belvalor.shared.data.network.DirectMessageWorldInvite
import com.belvalor.shared.data.network.VoiceInfo
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.Dispatchers

/** Chats, communities and calls on the left; the open conversation on the right. */
@Composable
fun ConnectScreen(controller: AppController) {
    // chat holds the tab, query and list state that all three tabs share; app supplies the
    // language and the pickByLanguage labels.
    val chat = controller.chat
    val app = controller.container
    Row(Modifier.fillMaxSize().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(
            Modifier.width(320.dp).fillMaxHeight().paneBackground().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip shows whether its tab is current and switches to it when clicked; every
            // label is chosen from three language variants by pickByLanguage.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(app.pickByLanguage("Чаты", "Chats", "Chats"), chat.tab == HomeTab.Chats) {
                    chat.selectTab(HomeTab.Chats)
                }
                // After selecting its tab, the Communities chip also calls loadCommunities, so
                // each click on it asks for the list again.
                FilterChip(app.pickByLanguage("Сообщества", "Communities", "Communities"), chat.tab == HomeTab.Communities) {
                    chat.selectTab(HomeTab.Communities)
                    chat.loadCommunities()
                }
                FilterChip(app.pickByLanguage("Звонки", "Calls", "Anrufe"), chat.tab == HomeTab.Calls) {
                    chat.selectTab(HomeTab.Calls)
                }
            }
            // The loading bar sits above whichever tab is shown and depends only on chat.loading.
            if (chat.loading) loadingBar()
            when (chat.tab) {
                HomeTab.Chats -> {
                    AppTextField(
                        chat.query,
                        { chat.query = it },
                        placeholder = app.pickByLanguage("Поиск", "Search", "Suchen"),
                    )
                    // The list is split in two: direct entries first, then community groups, each
                    // with its own row builder. Example: items [entry A, group G, entry B] appear
                    // as A, B, G, because groups are pulled out and appended after the rest.
                    val items = chat.items
                    val entries = items.filter { it !is ChatListItem.Group }
                    val groups = items.filterIsInstance<ChatListItem.Group>()
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Both item calls share one LazyColumn, so keys must stay unique across
                        // entries and groups together; Compose rejects a duplicate key in the same
                        // list.
                        val entryRows = ConnectEntryContent(entries, controller)
                        val groupRows = ConnectEntryCommunityContent(groups, controller)
                        items(entries.size, key = { entries[it].key }) { entryRows(this, it) }
                        items(groups.size, key = { groups[it].key }) { groupRows(this, it) }
                    }
                    AppTextButton(app.pickByLanguage("Обновить", "Refresh", "Aktualisieren"), { chat.refresh(true) })
                }
                HomeTab.Communities -> {
                    // The open dialog is kept as a string tag: "create", "link" or null for none.
                    // The state is remembered inside this tab's branch, so switching tabs forgets
                    // it.
                    var dialog by remember { mutableStateOf<String?>(null) }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        AppTextButton(app.pickByLanguage("Создать", "Create", "Erstellen"), { dialog = "create" })
                        AppTextButton(app.pickByLanguage("По ссылке", "By a link", "Per Link"), { dialog = "link" })
                    }
                    // Each dialog gets a callback that sets the tag back to null, which takes the
                    // dialog out of composition.
                    if (dialog == "create") CreateCommunityDialog(controller) { dialog = null }
                    if (dialog == "link") InviteLinkDialog(controller) { dialog = null }
                    AppTextField(chat.query, { chat.query = it }, placeholder = app.pickByLanguage("Поиск", "Search", "Suchen"))
                    // Communities are filtered by name, ignoring case, after the query is trimmed;
                    // a blank query shows them all. Example: " art " matches "Street Art". The
                    // query is the same chat.query used on the Chats tab, so text typed there
                    // carries over.
                    val communities = chat.communities.filter { chat.query.isBlank() || it.name.contains(chat.query.trim(), true) }
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        val rows = CommunityItemContent(communities, controller)
                        items(communities.size, key = { communities[it].id }) { rows(this, it) }
                    }
                }
                HomeTab.Calls -> {
                    // Call rows are keyed by call id, so a row keeps its identity as more history
                    // is appended below.
                    val calls = chat.callHistory
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        val rows = CallHistoryItemContent(calls, controller)
                        items(calls.size, key = { calls[it].id }) { rows(this, it) }
                    }
                    // The More button appears only while callHistoryComplete is false and asks for
                    // more through loadCallHistory(true).
                    if (!chat.callHistoryComplete) {
                        AppTextButton(app.pickByLanguage("Ещё", "More", "Mehr"), { chat.loadCallHistory(true) })
                    }
                }
            }
        }
        // The right pane takes all the width left after the fixed 320 dp left pane and the 12 dp
        // gap.
        Box(Modifier.weight(1f).fillMaxHeight().paneBackground()) {
            val active = chat.activeChat
            // With no active chat, a centred prompt is shown; otherwise Conversation renders the
            // active view model.
            if (active == null) {
                AppText(
                    app.pickByLanguage("Выберите чат", "Choose a chat", "Wähle einen Chat"),
                    AppTypography.bodyLarge,
                    Modifier.align(Alignment.Center),
                )
            } else {
                Conversation(active, controller)
            }
        }
    }
    // A world invite's Join asks for the world's password here.
    controller.sessionManager.joinState?.let { PasswordPrompt(controller, it) }
}

/** The open chat: its timeline, and the composer with reply, edit, delete and reactions. */
@Composable
fun Conversation(chat: ChatViewModel, controller: AppController) {
    val app = controller.container
    // The title is the partner's display name for a direct chat or the community name for a
    // community chat; any other view model, or one whose partner or community is still null, gets
    // an empty title.
    val title = when (chat) {
        is DirectChatViewModel -> chat.partner?.displayName.orEmpty()
        is CommunityChatViewModel -> chat.community?.name.orEmpty()
        else -> ""
    }
    // timelineOf is recomputed only when the messages list changes, not on every recomposition of
    // the conversation.
    val timeline = remember(chat.messages) { timelineOf(chat.messages) }
    val listState = rememberLazyListState()
    // Scrolls to the last item when the chat changes or the timeline's size changes; a change that
    // keeps the count, such as an edit, does not scroll.
    LaunchedEffect(chat, timeline.size) {
        if (timeline.isNotEmpty()) listState.scrollToItem(timeline.lastIndex)
    }
    // What arrived while the window was in the background is read once it is back in front.
    val focused = LocalWindowInfo.current.isWindowFocused
    // Keyed on focus, so the effect reruns on every focus change but calls onStateChanged only
    // when the window gains focus, or once on entry if it is already focused.
    LaunchedEffect(chat, focused) {
        if (focused) chat.onStateChanged()
    }
    // The side pane choice (Media, Info or none) is remembered per chat, so opening another chat
    // closes it.
    var pane by remember(chat) { mutableStateOf<SectionType?>(null) }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            AppText(title, AppTypography.titleMedium, Modifier.weight(1f), maxLines = 1)
            // Media and Info chips exist only for direct chats; each toggles its own pane, and
            // clicking the chip of the open pane closes it.
            if (chat is DirectChatViewModel) {
                FilterChip(app.pickByLanguage("Медиа", "Media", "Medien"), pane == SectionType.Media) {
                    pane = if (pane == SectionType.Media) null else SectionType.Media
                }
                FilterChip(app.pickByLanguage("Инфо", "Info", "Info"), pane == SectionType.Members) {
                    pane = if (pane == SectionType.Members) null else SectionType.Members
                }
            }
        }
        if (chat is CommunityChatViewModel) CommunityHeader(chat, controller)
        // A community not in chat mode shows either the events pane or the channel's post list in
        // place of the timeline, and return@Column skips the composer and everything else below.
        if (chat is CommunityChatViewModel && chat.viewMode != ChatType.Chat) {
            if (chat.viewMode == ChatType.Events) EventsPane(chat, controller, Modifier.weight(1f)) else Box(Modifier.weight(1f)) { PostListWithComments(controller) { ChannelPane(chat, controller, Modifier.fillMaxSize()) } }
            return@Column
        }
        // The Info pane is added above the timeline and composer, while the Media pane replaces
        // both by leaving the Column early.
        if (chat is DirectChatViewModel && pane == SectionType.Members) directInfoPane(chat, controller) { pane = null }
        if (chat is DirectChatViewModel && pane == SectionType.Media) {
            chatMediaPane(chat, controller)
            return@Column
        }
        // The last entry of pendingMessages is shown on one line with its preview; clicking it
        // jumps to that message by id.
        chat.pendingMessages.lastOrNull()?.let { pinned ->
            AppText(
                "📌 " + MessageFormatter.messagePreview(pinned, app.language),
                AppTypography.bodySmall,
                Modifier.clickable { chat.jumpToMessage(pinned.id) },
                color = AppColors.warningAmber,
                maxLines = 1,
            )
        }
        // Topic chips appear only when the community has topics; the General chip stands for a
        // selectedTopicId of null.
        if (chat is CommunityChatViewModel && chat.topics.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(app.pickByLanguage("Общий", "General", "Allgemein"), chat.selectedTopicId == null) { chat.selectTopic(null) }
                chat.topics.forEach { topic ->
                    FilterChip(topic.name, chat.selectedTopicId == topic.id) { chat.selectTopic(topic.id) }
                }
            }
        }
        if (chat.hasMore) loadingBar()
        // When chat.draft is set, it is shown as an error card whose retry calls loadInitial.
        chat.draft?.let { ErrorCard(it, controller, onRetry = chat::loadInitial) }
        if (chat.sending) {
            AppTextButton(app.pickByLanguage("Загрузить ранние", "Load earlier", "Ältere laden"), chat::resendPending)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The renderer is built from the same timeline that supplies the keys, so an index
            // always refers to the same item in both.
            val rows = ConversationItemContent(timeline, app, chat, controller)
            items(timeline.size, key = { timeline[it].key }) { rows.renderItem(this, it) }
        }
        // The composer is reached only when none of the early returns above applied.
        ChatInputBar(chat, controller)
    }
}

/** Replaces the composer while messages are selected: delete them for oneself or everyone. */
@Composable
internal fun SelectionBar(vm: ChatViewModel, app: AppController) {
    // model is used only for localized labels; vm holds the selection that every button acts on.
    val model = app.container
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        var forwarding by remember { mutableStateOf(false) }
        // The number of selected messages stands in for a title.
        AppText("${vm.selectedIds.size}", AppTypography.labelLarge)
        if (vm.canForward) {
            AppTextButton(model.pickByLanguage("Переслать", "Forward", "Weiterleiten"), { forwarding = true })
        }
        // The forward dialog is composed while forwarding is true and sets it back to false when
        // dismissed.
        if (forwarding) forwardDialog(vm, app) { forwarding = false }
        AppTextButton(model.pickByLanguage("Удалить у меня", "Delete for me", "Für mich löschen"), {
            // The selected ids are copied into a list before the call; false here is the
            // delete-for-me case, and true below deletes for everyone.
            vm.removeMessages(vm.selectedIds.toList(), false)
        })
        // The chat sends a delete for everyone only where it may pin (not in one's own thread).
        if (vm.canPin) {
            AppTextButton(model.pickByLanguage("Удалить у всех", "Delete for everyone", "Für alle löschen"), {
                vm.removeMessages(vm.selectedIds.toList(), true)
            })
        }
        // Cancel clears the selection without deleting anything.
        AppTextButton(model.pickByLanguage("Отмена", "Cancel", "Abbrechen"), vm::clearSelection)
    }
}

/** Day labels between the messages; a message from the same sender as the one above continues its group. */
internal fun timelineOf(messages: List<ChatLine>): List<TimelineItem> = buildList {
    // previous is the message before the current one, used both to detect a change of day and to
    // decide grouping.
    var previous: ChatLine? = null
    for (message in messages) {
        val day = MessageFormatter.parseLocalDate(message.createdAt)
        // A day label opens when the message has a parsable date that differs from the previous
        // message's date; the first dated message always gets one, because the comparison is then
        // against null. A message whose date does not parse never opens a day.
        val newDay = day != null && day != previous?.let { MessageFormatter.parseLocalDate(it.createdAt) }
        // day!! cannot fail here, since newDay is true only when day is not null.
        if (newDay) add(TimelineItem.Day(day!!))
        // A message right after a day label is never grouped, so each day starts with a full
        // header; otherwise isSameGroup decides against the previous message. Example: messages on
        // 1 May, 1 May and 2 May give Day, message, grouped-if-same-sender message, Day, ungrouped
        // message.
        add(TimelineItem.Message(message, !newDay && MessageFormatter.isSameGroup(message, previous)))
        previous = message
    }
}

/**
 * Centres a SectionTitle across the full width with 6 dp of space above and below.
 */
@Composable
internal fun showSectionLabel(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        SectionTitle(text)
    }
}

/** One message; a click opens its actions (reply, edit, select to delete, pin, react). */
@Composable
internal fun renderConversationRow(
    message: ChatLine,
    grouped: Boolean,
    chatViewModel: ChatViewModel,
    controller: AppController,
    isLastMessage: Boolean,
) {
    val app = controller.container
    // System events skip all message chrome: no header, media, status, selection or actions, only
    // centred text.
    if (message.hasSystemEvent()) {
        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
            AppText(MessageFormatter.systemEventText(message, app.language), AppTypography.bodySmall, color = AppColors.successGreen)
        }
        return
    }
    // Whether the action rows are open is remembered per message id, so the state resets if the
    // row is reused for another message.
    var actions by remember(message.id) { mutableStateOf(false) }
    val selected = message.id in chatViewModel.selectedIds
    // A row is highlighted when it is selected or when it is the last message.
    Column(
        Modifier.fillMaxWidth()
            .background(if (selected || isLastMessage) AppColors.whiteOverlay15 else Color.Transparent, AppAssets.cutSmall)
            .clickable {
                // While any message is selected, a click toggles this message's selection instead
                // of opening actions, so selection mode lasts until the set is empty again.
                if (chatViewModel.selectedIds.isNotEmpty()) chatViewModel.toggleSelection(message.id) else actions = !actions
            }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalAlignment = if (message.mine) Alignment.End else Alignment.Start,
    ) {
        // Grouped messages omit the header, so a run from one sender shows name, role and time
        // only once.
        if (!grouped) {
            // A community line shows its sender's framed avatar, and a custom role's name in its colour beside the name.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The avatar is drawn only when the sender name is not blank.
                if (message.senderName.isNotBlank()) FramedAvatar(message.senderAvatar, message.senderName, message.senderFrame, 24.dp)
                AppText(message.senderName, AppTypography.labelSmall, color = AppColors.successGreen, maxLines = 1)
                if (message.roleName.isNotBlank()) {
                    // The role's colour falls back to paleMint when parseColorOrNull returns null.
                    AppText(message.roleName, AppTypography.labelSmall, color = parseColorOrNull(message.roleColor) ?: AppColors.paleMint, maxLines = 1)
                }
                AppText(MessageFormatter.formatMessageTime(message.createdAt, app.language), AppTypography.labelSmall, color = AppColors.successGreen, maxLines = 1)
            }
        }
        message.quote?.let { AppText("↪ ${it.senderName}: ${it.text}", AppTypography.bodySmall, color = AppColors.successGreen, maxLines = 1) }
        message.forwardedFrom?.let {
            AppText(app.pickByLanguage("Переслано от ", "Forwarded from ", "Weitergeleitet von ") + it.displayName, AppTypography.labelSmall, maxLines = 1)
        }
        val media = message.mediaUri
        // A picture is drawn at its own proportions within 240 dp; without its size, only bounded.
        val scale = if (message.width > 0 && message.height > 0) minOf(240f / message.width, 240f / message.height) else 0f
        // Example: a 480 by 360 picture gives scale min(0.5, 0.667) = 0.5 and a 240 by 180 dp box;
        // a 100 by 50 one gives scale 2.4 and is enlarged to 240 by 120, so small pictures are
        // scaled up as well.
        val sized = if (scale > 0) Modifier.size((message.width * scale).dp, (message.height * scale).dp) else Modifier.heightIn(max = 240.dp).widthIn(max = 240.dp)
        // The order of cases matters: a gift or world invite wins even if the message has media, a
        // message without media shows no attachment, and audio is checked before file and file
        // before image, so a message flagged as more than one kind gets the first match.
        when {
            message.gift != null -> giftCard(message.gift, controller)
            message.worldInvite != null -> worldInviteCard(message.worldInvite, controller)
            media == null -> Unit
            message.isAudio -> voiceNote(media, message.voice, controller)
            message.file != null -> fileCard(media, message.file, controller)
            message.isGif || message.isImage -> AnimatedImage(media, sized.clip(AppAssets.cutMedium).clickable { controller.openMedia(media) })
            // A video without its size gets a 16:9 box, since its poster only fills the box it is given.
            message.isVideo -> Box((if (scale > 0) sized else Modifier.size(240.dp, 135.dp)).clip(AppAssets.cutMedium).clickable { controller.openMedia(media) }, contentAlignment = Alignment.Center) {
                // The thumbnail is used when there is one; otherwise VideoPoster draws from the
                // video URL, and the play icon is layered on top of either.
                message.thumbnail?.let { AnimatedImage(it, Modifier.matchParentSize()) } ?: VideoPoster(media, Modifier.matchParentSize())
                PkIcon(AppIcons.play, 28.dp, AppColors.paleMint, filled = true)
            }
        }
        // The text is looked up as a sticker tag first; when it maps to a sticker, the sticker is
        // drawn instead of the text.
        val sticker = StickerCache.findStickerByTag(message.text)?.let { StickerCache.resolveUrl(it, app.language) }
        when {
            sticker != null -> AnimatedImage(sticker, Modifier.size(96.dp))
            message.text.isNotBlank() -> RichTextView(message.text, controller, style = AppTypography.bodyMedium)
            // Only a message with no text, media, gift or invite falls back to a formatted
            // preview, so such a message still shows something.
            media == null && message.gift == null && message.worldInvite == null ->
                AppText(MessageFormatter.messagePreview(message, app.language), AppTypography.bodyMedium)
        }
        // At most one status is shown, by priority: sending, failed, edited, then read for one's
        // own messages. Example: one's own read message that was edited shows edited, not the
        // double check.
        val status = when {
            message.state == SendStatus.Sending -> "…"
            message.state == SendStatus.Failed -> app.pickByLanguage("не отправлено", "not sent", "nicht gesendet")
            message.editedAt != null -> app.pickByLanguage("изменено", "edited", "bearbeitet")
            message.mine && message.read -> "✓✓"
            else -> ""
        }
        if (status.isNotEmpty()) AppText(status, AppTypography.labelSmall, color = AppColors.successGreen)
        if (message.reactions.isNotEmpty()) {
            AppText(
                message.reactions.joinToString("  ") { MessageFormatter.emojiFor(it.value) + " " + it.count },
                AppTypography.bodySmall,
            )
        }
        // A failed message offers retry or removal, both handed to the view model with the whole
        // message.
        if (message.state == SendStatus.Failed) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                AppTextButton(app.pickByLanguage("Повторить", "Retry", "Erneut"), { chatViewModel.retryMessage(message) }, compact = true)
                AppTextButton(app.pickByLanguage("Убрать", "Remove", "Entfernen"), { chatViewModel.removeMessage(message) }, compact = true)
            }
        }
        // Actions open only for messages with a positive id; on rows whose id is zero or negative
        // the click toggles actions but nothing appears.
        if (actions && message.id > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                AppTextButton(app.pickByLanguage("Ответить", "Reply", "Antworten"), {
                    chatViewModel.replyTarget = message
                    actions = false
                }, compact = true)
                // Edit is offered only for one's own messages that have text.
                if (message.mine && message.text.isNotBlank()) {
                    AppTextButton(app.pickByLanguage("Изменить", "Edit", "Bearbeiten"), {
                        chatViewModel.startEditing(message)
                        actions = false
                    }, compact = true)
                }
                AppTextButton(app.pickByLanguage("Выбрать", "Select", "Auswählen"), {
                    chatViewModel.toggleSelection(message.id)
                    actions = false
                }, compact = true)
                // Pin depends on canPin, the same flag that gates delete for everyone in
                // SelectionBar.
                if (chatViewModel.canPin) {
                    AppTextButton(app.pickByLanguage("Закрепить", "Pin", "Anheften"), { chatViewModel.pinMessage(message) }, compact = true)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each reaction key becomes a chip, marked when it equals myReaction; choosing one
                // calls saveNote with that key and closes the action rows.
                MessageFormatter.getReactionKeys().forEach { key ->
                    FilterChip(MessageFormatter.emojiFor(key), message.myReaction == key) {
                        chatViewModel.saveNote(message, key)
                        actions = false
                    }
                }
            }
        }
    }
}

/** A gift in a message: its art, name and price. */
@Composable
private fun giftCard(gift: DirectMessageGift, controller: AppController) {
    // The gift is shown through its shop-item form, which provides the art, the localized name and
    // the price.
    val item = gift.asShopItem()
    Row(
        Modifier.background(AppColors.whiteOverlay8, AppAssets.cutSmall).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        showGiftArt(item, Modifier.size(56.dp))
        Column {
            AppText(item.name(controller.container.language), AppTypography.labelLarge, maxLines = 1)
            AppText("${item.price}", AppTypography.bodySmall, color = AppColors.lightOrange)
        }
    }
}

/** A world invite: the world, its host, whether it is still open, and Join for a guest. */
@Composable
private fun worldInviteCard(invite: DirectMessageWorldInvite, controller: AppController) {
    val app = controller.container
    // Join runs in this card's coroutine scope, so a join still in progress is cancelled when the
    // card leaves composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.background(AppColors.whiteOverlay8, AppAssets.cutSmall).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        AppText(invite.worldName, AppTypography.labelLarge, maxLines = 1)
        AppText(app.pickByLanguage("Хост: ", "Host: ", "Host: ") + invite.hostName, AppTypography.bodySmall, maxLines = 1)
        // The status line and its colour both follow invite.open.
        AppText(
            if (invite.open) app.pickByLanguage("Мир открыт", "The world is open", "Die Welt ist offen") else app.pickByLanguage("Мир закрыт", "The world is closed", "Die Welt ist geschlossen"),
            AppTypography.bodySmall,
            color = if (invite.open) AppColors.warningAmber else AppColors.successGreen,
        )
        // Join is offered only while the world is open and the current user is not its host.
        if (invite.open && invite.hostId != controller.user.userId) {
            AppButton(app.pickByLanguage("Войти", "Join", "Beitreten"), { scope.launch { WorldInviteJoinJob(controller, invite).runSuspend() } }, compact = true)
        }
    }
}

/** A file in a message: its name and size; a click opens it, the save button stores a copy where one picks. */
@Composable
private fun fileCard(url: String, file: ChatFileInfo, controller: AppController) {
    val app = controller.container
    // The save job runs in this card's scope and is cancelled if the card leaves composition.
    val scope = rememberCoroutineScope()
    Row(
        Modifier.background(AppColors.whiteOverlay8, AppAssets.cutSmall).clickable { controller.openMedia(url) }.padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PkIcon(AppIcons.file, 24.dp, AppColors.warningAmber)
        Column {
            AppText(file.name, AppTypography.bodyMedium, maxLines = 1)
            AppText(formatFileSize(file.sizeBytes), AppTypography.bodySmall, color = AppColors.successGreen)
        }
        AppIconButton(AppIcons.download, app.pickByLanguage("Сохранить", "Save", "Speichern"), {
            // Saving runs on Dispatchers.IO because it opens a native dialog and copies a file; a
            // cancelled dialog returns null and ends the job with no toast.
            scope.launch(Dispatchers.IO) {
                val target = NativeFileDialog.pickSaveFile(app.pickByLanguage("Сохранить", "Save", "Speichern"), file.name) ?: return@launch
                // The copy comes from MediaCache.getCachedFile for the message URL and overwrites
                // an existing file at the target; any exception is turned into a localized toast
                // instead of escaping the coroutine.
                runCatching { MediaCache.getCachedFile(url).copyTo(target, overwrite = true) }
                    .onSuccess { controller.showToast(app.pickByLanguage("Сохранено", "Saved", "Gespeichert")) }
                    .onFailure { controller.showToast(it.userFacingMessage(app.language)) }
            }
        })
    }
}

/** A voice note: play or pause, its waveform (a click seeks), the time and, while it plays, stop. */
@Composable
private fun voiceNote(url: String, voice: VoiceInfo?, controller: AppController) {
    val app = controller.container
    val scope = rememberCoroutineScope()
    // This note is current only when the shared VoicePlayer's source equals its URL; all other
    // notes show their resting state.
    val current = VoicePlayer.currentSource == url
    // The duration comes from the player while this note is current and the player reports more
    // than zero, else from the note's durationMs, else 0.
    val duration = if (current && VoicePlayer.duration > 0) VoicePlayer.duration else voice?.durationMs ?: 0
    // played is the fraction already heard: 0 when another source is loaded or no duration is
    // known. Example: position 3000 of 12000 ms gives 0.25.
    val played = if (current && duration > 0) VoicePlayer.position.toFloat() / duration else 0f
    // Without a waveform, 24 flat bars of level 4 are drawn.
    val bars = voice?.waveform.orEmpty().ifEmpty { List(24) { 4 } }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIconButton(
            if (current && VoicePlayer.isPlaying) AppIcons.pause else AppIcons.play,
            app.pickByLanguage("Слушать", "Play", "Abspielen"),
            { VoicePlayer.play(url, voice?.durationMs ?: 0, scope) { controller.showToast(it.userFacingMessage(app.language)) } },
        )
        // Taps seek only while this note is current; the tap's x over the canvas width gives a
        // fraction from 0 at the left edge to 1 at the right. The gesture handler restarts when
        // url or current changes, so the captured current stays up to date.
        Canvas(Modifier.width(160.dp).height(28.dp).pointerInput(url, current) { detectTapGestures { if (current) VoicePlayer.seek(it.x / size.width) } }) {
            // Each bar gets an equal slot and fills 60% of it, leaving a gap; its height is the
            // level out of 31, clamped to 1..31 and centred vertically. Example: level 31 fills
            // the full 28 dp, and level 0 is raised to 1.
            val step = size.width / bars.size
            bars.forEachIndexed { index, level ->
                val height = size.height * (level.coerceIn(1, 31) / 31f)
                // A bar turns amber once its centre lies within the played fraction. Example: with
                // 24 bars and played 0.25, bars 0 to 5 are amber, since bar 5's centre is at
                // 5.5/24 ≈ 0.229 and bar 6's at 0.271.
                drawRect(
                    if ((index + 0.5f) / bars.size <= played) AppColors.warningAmber else AppColors.successGreen,
                    Offset(index * step, (size.height - height) / 2),
                    Size(step * 0.6f, height),
                )
            }
        }
        // The time shows the playback position while this note is current, otherwise the total
        // duration.
        AppText(WaveformBars.formatDuration(if (current) VoicePlayer.position else duration), AppTypography.bodySmall)
        if (current) AppTextButton(app.pickByLanguage("Стоп", "Stop", "Stopp"), VoicePlayer::stop, compact = true)
    }
}

/**
 * Shared row for every left-pane list and the media pane: avatar, name, an optional second line
 * and an unread badge. Passing a controller as richLine renders the second line through
 * RichTextView instead of plain text; an empty line shows nothing, and a badge of 0 or less is
 * hidden.
 */
@Composable
private fun entryRow(name: String, avatar: String?, line: String, badge: Int, richLine: AppController? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(AppColors.whiteOverlay8, AppAssets.cutSmall).clickable(onClick = onClick).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppAvatar(avatar, name, 36.dp)
        Column(Modifier.weight(1f)) {
            AppText(name, AppTypography.bodyLarge, maxLines = 1)
            when {
                line.isEmpty() -> Unit
                richLine != null -> RichTextView(line, richLine, style = AppTypography.bodySmall.copy(color = AppColors.successGreen), maxLines = 1)
                else -> AppText(line, AppTypography.bodySmall, color = AppColors.successGreen, maxLines = 1)
            }
        }
        if (badge > 0) AppText("$badge", AppTypography.labelLarge, color = AppColors.warningAmber)
    }
}

/**
 * The name falls back to the username when the display name is empty. The last message is
 * converted into a chat message relative to the current user before previewing, and a conversation
 * without one has no second line. The conversation's unread count is the badge, and a click opens
 * the chat with the partner.
 */
@Composable
internal fun connectEntry(conversation: DirectConversation, controller: AppController) =
    entryRow(
        conversation.partner.displayName.ifEmpty { conversation.partner.username },
        DefaultArtCache.resolveUrl(conversation.partner.avatarUri, conversation.partner.avatarId),
        conversation.lastMessage?.let { MessageFormatter.messagePreview(MessageFormatter.toDirectChatMessage(it, controller.user.userId), controller.container.language) }.orEmpty(),
        conversation.unreadCount,
        controller,
    ) { controller.openChatWith(conversation.partner.userId) }

/**
 * A friend row shows the username as its second line and never a badge.
 */
@Composable
internal fun connectEntry(friend: UserProfile, controller: AppController) =
    entryRow(friend.displayName.ifEmpty { friend.username }, DefaultArtCache.resolveUrl(friend.avatarUri, friend.avatarId), friend.username, 0) {
        controller.openChatWith(friend.userId)
    }

/**
 * The second line joins sender and message with ": " after dropping empty parts. Example: sender
 * "A" and message "hi" give "A: hi"; an empty sender gives just "hi". A click opens the group's
 * community.
 */
@Composable
internal fun connectEntry(group: CommunityChatGroup, controller: AppController) =
    entryRow(group.name, MediaUrlResolver.resolveMediaUrl(group.avatarUri), listOf(group.lastSender, group.lastMessage).filter { it.isNotEmpty() }.joinToString(": "), group.unread, controller) {
        controller.openCommunity(group.communityId)
    }

/**
 * A community row shows its username as the second line and no badge; a click opens the community.
 */
@Composable
internal fun connectCommunity(community: Community, controller: AppController) =
    entryRow(community.name, MediaUrlResolver.resolveMediaUrl(community.avatarUri), community.username, 0) { controller.openCommunity(community.id) }

@Composable
internal fun connectCallHistoryItem(item: CallHistoryItem, controller: AppController) {
    val app = controller.container
    // The arrow marks an outgoing or incoming call, followed by the status and the formatted time;
    // a click opens the chat with the peer.
    val direction = if (item.outgoing) "↗" else "↙"
    entryRow(
        item.peerName.ifEmpty { item.peerUsername },
        item.peerAvatarUri,
        "$direction ${item.status}  ${MessageFormatter.formatMessageTime(item.at, app.language)}",
        0,
    ) { controller.openChatWith(item.peerId) }
}

/** Picks the chats to forward the selected messages to, with an optional comment. */
@Composable
private fun forwardDialog(vm: ChatViewModel, controller: AppController, onDismiss: () -> Unit) {
    val app = controller.container
    // The chosen targets are a set, so choosing a chat twice never duplicates it; this state is
    // handed to ChatListItemRenderer, the only code here besides Send that reads or changes it.
    val selected = remember { mutableStateOf<Set<ChatTarget>>(emptySet()) }
    var comment by remember { mutableStateOf("") }
    PkDialog(onDismiss) {
        SectionTitle(app.pickByLanguage("Переслать", "Forward", "Weiterleiten"))
        val items = controller.chat.items
        val renderer = ChatListItemRenderer(items, controller, app, selected)
        LazyColumn(Modifier.fillMaxWidth().height(300.dp)) {
            items(items.size, key = { items[it].key }) { renderer(this, it, currentComposer, 0) }
        }
        AppTextField(comment, { comment = it }, placeholder = app.pickByLanguage("Комментарий", "Comment", "Kommentar"))
        // Send forwards the messages to every chosen target with the comment and closes the
        // dialog; it stays disabled until at least one chat is chosen.
        AppButton(app.pickByLanguage("Отправить", "Send", "Senden"), {
            controller.chat.forward(selected.value.toList(), vm, comment)
            onDismiss()
        }, enabled = selected.value.isNotEmpty())
    }
}

/** The partner's profile, friendship and common communities, and the contact name this account gives them. */
@Composable
private fun directInfoPane(chat: DirectChatViewModel, controller: AppController, onDone: () -> Unit) {
    val app = controller.container
    val scope = rememberCoroutineScope()
    val api = app.apiClient.api
    // Each piece of partner data has its own state remembered per chat, so a newly opened chat
    // starts empty instead of showing the previous partner's data.
    val profile = remember(chat) { mutableStateOf<UserProfile?>(null) }
    val friendState = remember(chat) { mutableStateOf<String?>(null) }
    val common = remember(chat) { mutableStateOf<List<CommonCommunity>>(emptyList()) }
    // The three fetchers are started in this order from one effect bound to the chat; the effect
    // is cancelled and rerun when the chat changes.
    LaunchedEffect(chat) {
        ProfileFetcher(api, chat, profile)(this)
        FriendStateFetcher(api, chat, friendState)(this)
        CommonCommunitiesFetcher(api, chat, common)(this)
    }
    profile.value?.let {
        AppText(it.username, AppTypography.bodyMedium, color = AppColors.successGreen)
        if (it.bio.isNotEmpty()) AppText(it.bio, AppTypography.bodySmall)
    }
    // The friendship state is shown as the text it holds, after a localized label.
    friendState.value?.let { AppText(app.pickByLanguage("Дружба: ", "Friendship: ", "Freundschaft: ") + it, AppTypography.bodySmall) }
    if (common.value.isNotEmpty()) {
        AppText(app.pickByLanguage("Общие сообщества: ", "Common communities: ", "Gemeinsame Communities: ") + common.value.joinToString { it.name }, AppTypography.bodySmall)
    }
    // The editable contact name starts from the partner's current display name; an empty error
    // string is turned into null for the field, which hides it.
    val name = remember(chat) { mutableStateOf(chat.partner?.displayName.orEmpty()) }
    val error = remember(chat) { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        AppTextField(name.value, { name.value = it }, modifier = Modifier.weight(1f), error = error.value.ifEmpty { null })
        AppButton(app.pickByLanguage("Сохранить", "Save", "Speichern"), {
            // The save action runs in this pane's scope and receives the name and error holders
            // together with onDone.
            scope.launch { SetContactNameAction(app, chat, name, controller, onDone, error).runSuspend() }
        })
    }
}

/** Pictures and videos, files or voice notes of the chat, newest first, a page at a time. */
@Composable
private fun chatMediaPane(chat: DirectChatViewModel, controller: AppController) {
    val app = controller.container
    val scope = rememberCoroutineScope()
    // kind is one of "media", "files" or "voice", matching the chip keys below.
    val kind = remember(chat) { mutableStateOf("media") }
    val items = remember(chat) { mutableStateOf<List<ChatMediaItem>>(emptyList()) }
    val hasMore = remember(chat) { mutableStateOf(false) }
    // The loader is built once per chat and its runSuspend is kept as a function reference, so
    // every page request for this chat goes through the same loader.
    val fetch = remember(chat) { ChatMediaLoader(app.apiClient.api, chat)::runSuspend }
    // Switching kind or chat clears the list and loads the first page, passing null as the cursor.
    LaunchedEffect(chat, kind.value) {
        items.value = emptyList()
        ChatMediaPageLoader(fetch, null, kind, items, hasMore).runSuspend()
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf(
            "media" to app.pickByLanguage("Фото и видео", "Photos and videos", "Fotos und Videos"),
            "files" to app.pickByLanguage("Файлы", "Files", "Dateien"),
            "voice" to app.pickByLanguage("Голосовые", "Voice notes", "Sprachnachrichten"),
        ).forEach { (key, label) -> FilterChip(label, kind.value == key) { kind.value = key } }
    }
    LazyColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items(items.value.size, key = { items.value[it].messageId }) { index ->
            val item = items.value[index]
            // A row shows the file name or, when that is empty, the content type, then the sender
            // and time; a click jumps to the message it came from.
            entryRow(
                item.fileName.ifEmpty { item.contentType },
                item.senderAvatarUri,
                item.senderName + "  " + MessageFormatter.formatMessageTime(item.createdAt, app.language),
                0,
            ) { chat.jumpToMessage(item.messageId) }
        }
    }
    if (hasMore.value) {
        AppTextButton(app.pickByLanguage("Ещё", "More", "Mehr"), {
            // More passes the last item's messageId as the cursor for the next page; with an empty
            // list it passes null, as the first load does.
            scope.launch { ChatMediaPageLoader(fetch, items.value.lastOrNull()?.messageId, kind, items, hasMore).runSuspend() }
        })
    }
}
