/*
 * Builds the watch screen for the controller's open live session: a scrollable left column with
 * the player, stream details, action buttons and the gift, poll and viewer panels, and a
 * fixed-width chat pane on the right. Every composable here reads its state directly from the same
 * LiveStreamViewModel and sends clicks back to that view model's methods, so the screen redraws
 * from whatever the view model exposes. Owner-only controls, such as poll creation, pinning,
 * deletion and moderation, are gated by vm.isOwner. Every label goes through app.pickByLanguage,
 * which always takes the Russian, English and German text in that order.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.stream.LiveStreamViewModel
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppAvatar
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.ListScrollbar
import com.belvalor.desktop.ui.components.SectionTitle
import com.belvalor.desktop.ui.components.StatLine
import com.belvalor.desktop.ui.components.paneBackground
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.domain.model.LiveStreamChatItem
import com.belvalor.shared.domain.model.LiveStreamMessageItem
import com.belvalor.shared.domain.model.LiveStreamSystemItem
import com.belvalor.shared.domain.model.StreamGiftItem

/** The watch screen of [AppController.liveSession]: video, the stream's actions and its chat. */
@Composable
fun WatchScreen(controller: AppController) {
    val app = controller.container
    // With no open session the screen shows only a localized notice and returns early, so every
    // use of vm below can rely on it being non-null.
    val vm = controller.liveSession ?: return AppText(app.pickByLanguage("Эфир не выбран", "No stream open", "Kein Stream geöffnet"))
    val stream = vm.stream
    // The left column takes weight(1f), so it fills the width left over after the chat pane's
    // fixed 340 dp.
    Row(Modifier.fillMaxSize().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The left column scrolls as a whole, while the chat pane sits outside it so its message
        // list keeps its own scroll position.
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both slot lambdas call Modifier.align with a two-axis Alignment, so ControlsArea
            // must invoke them in a box scope. The picture slot layers the player status over the
            // video, and the controls slot pins the volume and quality row to the bottom-left
            // corner.
            ControlsArea(
                Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                picture = {
                    VideoCanvas(vm.mediaPlayer, Modifier.fillMaxSize())
                    PlayerStatus(vm.mediaPlayer, controller, Modifier.align(Alignment.Center))
                },
                controls = {
                    Row(Modifier.align(Alignment.BottomStart).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // VolumeControl receives its mute and unmute labels already localized, so
                        // it needs no access to the language setting.
                        VolumeControl(
                            vm.mediaPlayer,
                            app.pickByLanguage("Выключить звук", "Mute", "Stumm"),
                            app.pickByLanguage("Включить звук", "Unmute", "Ton an"),
                        )
                        QualityButton(vm.mediaPlayer, controller)
                    }
                },
            )
            // A second, smaller canvas at 40% of the column width is drawn only while the view
            // model holds a secondary player.
            vm.secondaryPlayer?.let { VideoCanvas(it, Modifier.fillMaxWidth(0.4f).aspectRatio(16f / 9f)) }
            AppText(stream.title, AppTypography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                AppAvatar(DefaultArtCache.resolveUrl(stream.authorAvatarUri, stream.authorAvatarId), stream.authorDisplayName, 34.dp)
                AppText(stream.authorDisplayName, AppTypography.labelLarge, maxLines = 1)
                // The badge appears only when status equals exactly "live"; any other status
                // string shows no badge.
                if (stream.status == "live") LiveBadge("LIVE", color = AppColors.lightRed)
                AppText(viewersLabel(stream.viewerCount, controller), AppTypography.bodySmall, maxLines = 1)
            }
            if (vm.hasEnded) AppText(app.pickByLanguage("Эфир завершён", "The stream has ended", "Der Stream ist beendet"), color = AppColors.warningAmber)
            vm.lastError?.let { AppText(it, color = AppColors.lightRed) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A non-blank myReaction gives a filled heart and a blank one an outline, followed
                // by the count, so a reacted stream with 12 reactions reads "♥ 12".
                AppButton(
                    (if (stream.myReaction.isNotBlank()) "♥ " else "♡ ") + stream.reactionCount,
                    { vm.toggleReaction() },
                    role = DisplayRole.Secondary,
                    compact = true,
                )
                // The stream's owner never sees the follow button, and the label switches
                // according to isFollowed.
                if (!vm.isOwner) {
                    AppButton(
                        if (vm.isFollowed) app.pickByLanguage("Отписаться", "Unfollow", "Entfolgen") else app.pickByLanguage("Подписаться", "Follow", "Folgen"),
                        { vm.followAuthor() },
                        role = DisplayRole.Secondary,
                        compact = true,
                    )
                }
                // The reminder toggle exists only for scheduled streams, and its label follows the
                // reminded flag.
                if (stream.isScheduled) {
                    AppButton(
                        if (stream.reminded) app.pickByLanguage("Не напоминать", "Cancel reminder", "Nicht erinnern") else app.pickByLanguage("Напомнить", "Remind me", "Erinnern"),
                        { vm.toggleReminder() },
                        role = DisplayRole.Secondary,
                        compact = true,
                    )
                }
                // isPoppedOut opens the always-on-top live window MainKt shows beside the main one.
                AppButton(app.pickByLanguage("Мини-окно", "Pop out", "Mini-Fenster"), { controller.isPoppedOut = true }, role = DisplayRole.Secondary, compact = true)
                // Leave hands control to controller.closeStream rather than to the view model.
                AppButton(app.pickByLanguage("Выйти", "Leave", "Verlassen"), { controller.closeStream() }, role = DisplayRole.Secondary, compact = true)
            }
            StatLine(app.pickByLanguage("Подарков", "Gifts", "Geschenke"), stream.giftsReceived.toString())
            // The co-stream game panel is shown only to non-owners of a stream that has a partner,
            // and it is always opened with isHost = false.
            if (stream.partner != null && !vm.isOwner) CostreamGamePanel(controller, stream.id, isHost = false)
            vm.minecraftWorld?.let { StatLine(app.pickByLanguage("Мир хоста", "Host's world", "Welt des Hosts"), it.name) }
            // A null gift leaves an empty name through orEmpty. For example, sender "S" with
            // amount 50 and no gift gives "S:  · 50 coins".
            vm.giftAnimation?.let { flight ->
                AppText("${flight.sender}: ${flight.gift?.name(app.language).orEmpty()} · ${flight.amount} " + app.pickByLanguage("коинов", "coins", "Coins"), color = AppColors.lightYellow)
            }
            // The gift panel is hidden from the owner, so owners cannot send gifts to their own
            // stream.
            if (!vm.isOwner) GiftPanel(vm, controller)
            PollPanel(vm, controller)
            ViewersPanel(vm, controller)
        }
        ChatPanel(vm, controller, Modifier.width(340.dp).fillMaxHeight())
    }
}

@Composable
private fun GiftPanel(vm: LiveStreamViewModel, controller: AppController) {
    val app = controller.container
    SectionTitle(app.pickByLanguage("Подарки", "Gifts", "Geschenke"))
    vm.coinBalance?.let { AppText("$it " + app.pickByLanguage("коинов", "coins", "Coins"), AppTypography.bodySmall) }
    // The selection is remembered without a key, so it survives a change of vm.gifts. The same
    // state holder is handed to the tiles, which is how a tile click reaches the send row below.
    val selected = remember { mutableStateOf<StreamGiftItem?>(null) }
    // The tile content is rebuilt only when vm.gifts changes, and each rebuild reuses the same
    // selected holder.
    val tiles = remember(vm.gifts) { GiftItemContent(vm.gifts, selected) }
    LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Items are addressed by index, and each one delegates drawing to tiles.GiftItem together
        // with its LazyItemScope.
        items(vm.gifts.size) { index -> tiles.GiftItem(this, index) }
    }
    // The send row appears only once a gift is selected. Its button stays disabled while
    // isGiftSending is true, so a second send cannot start until the view model clears that flag.
    selected.value?.let { gift ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            AppText("${gift.name(app.language)} · ${gift.price}", AppTypography.labelLarge)
            AppButton(
                app.pickByLanguage("Подарить", "Send", "Schenken"),
                { vm.sendGift(gift) },
                enabled = !vm.isGiftSending,
                compact = true,
            )
        }
    }
}

@Composable
private fun PollPanel(vm: LiveStreamViewModel, controller: AppController) {
    val app = controller.container
    val poll = vm.poll
    if (poll != null) {
        SectionTitle(app.pickByLanguage("Опрос", "Poll", "Umfrage"))
        AppText(poll.question, AppTypography.labelLarge)
        // Each answer button marks the index equal to myVote with a dot, so myVote 1 marks the
        // second answer. Buttons are enabled only while myVote is negative and the poll is open,
        // which means a negative myVote stands for "not voted yet".
        poll.answers.forEachIndexed { index, option ->
            AppTextButton(
                "${if (poll.myVote == index) "● " else ""}${option.text} — ${option.votes}",
                { vm.voteInPoll(index) },
                role = DisplayRole.Secondary,
                enabled = poll.myVote < 0 && poll.isOpen(),
            )
        }
        // Only the owner sees the close button, and only while the poll is still open.
        if (vm.isOwner && poll.isOpen()) {
            AppButton(app.pickByLanguage("Закрыть опрос", "Close the poll", "Umfrage schließen"), { vm.closePoll() }, role = DisplayRole.Secondary, compact = true)
        }
    }
    // The owner gets the creation form whenever there is no poll or the current one is closed. The
    // question and options are remembered only while this branch is composed, so they are lost
    // once a new poll opens.
    if (vm.isOwner && (poll == null || !poll.isOpen())) {
        var question by remember { mutableStateOf("") }
        var options by remember { mutableStateOf("") }
        SectionTitle(app.pickByLanguage("Новый опрос", "New poll", "Neue Umfrage"))
        AppTextField(question, { question = it }, app.pickByLanguage("Вопрос", "Question", "Frage"))
        AppTextField(options, { options = it }, app.pickByLanguage("Варианты через запятую", "Options, comma-separated", "Optionen, durch Komma getrennt"))
        // Start is enabled only when the question is non-blank and the options text contains at
        // least one comma.
        AppButton(
            app.pickByLanguage("Начать опрос", "Start the poll", "Umfrage starten"),
            {
                // Options are split on commas, trimmed, and stripped of empty entries, so " Yes,
                // ,No " becomes ["Yes", "No"]. The fields are cleared only when the callback
                // reports ok, so after a failure the text stays in place for another try.
                vm.createPoll(question, options.split(',').map { it.trim() }.filter { it.isNotEmpty() }, 5) { ok ->
                    if (ok) {
                        question = ""
                        options = ""
                    }
                }
            },
            enabled = question.isNotBlank() && options.contains(','),
            compact = true,
        )
    }
}

@Composable
private fun ViewersPanel(vm: LiveStreamViewModel, controller: AppController) {
    val app = controller.container
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        SectionTitle(app.pickByLanguage("Зрители", "Viewers", "Zuschauer"))
        // The list is reloaded only when the user presses Refresh, which calls vm.loadViewers.
        AppTextButton(app.pickByLanguage("Обновить", "Refresh", "Aktualisieren"), { vm.loadViewers() }, role = DisplayRole.Secondary, compact = true)
    }
    // A click on a viewer opens a chat with them.
    val rows = remember(vm.viewers) { ViewerListItem(vm.viewers, {}, controller) }
    // The max height bounds this lazy list inside the vertically scrolling parent column; Compose
    // rejects a lazy column measured with unbounded height.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Rows are drawn by index from the rows content, and the same index reads the viewer for
        // the moderation check. The owner gets moderation buttons under every viewer except their
        // own account.
        items(vm.viewers.size) { index ->
            with(rows) { renderItem(index) }
            val viewer = vm.viewers[index]
            if (vm.isOwner && viewer.userId != controller.user.userId) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { ModerationButtons(vm, controller, viewer.userId) }
            }
        }
    }
}

/**
 * Each button forwards the given userId to one view-model action. Both the viewer list and the
 * chat lines use this, always behind an isOwner check and never for the current user.
 */
@Composable
private fun ModerationButtons(vm: LiveStreamViewModel, controller: AppController, userId: String) {
    val app = controller.container
    AppTextButton(app.pickByLanguage("Мут на час", "Mute 1 h", "1 Std. stumm"), { vm.muteViewer(userId, 1) }, role = DisplayRole.Secondary, compact = true)
    AppTextButton(app.pickByLanguage("Убрать", "Kick", "Entfernen"), { vm.kickViewer(userId) }, role = DisplayRole.Secondary, compact = true)
    AppTextButton(app.pickByLanguage("Заблокировать", "Block", "Sperren"), { vm.blockViewer(userId) }, role = DisplayRole.Secondary, compact = true)
    AppTextButton(app.pickByLanguage("Удалить сообщения", "Delete messages", "Nachrichten löschen"), { vm.deleteChatByUser(userId) }, role = DisplayRole.Secondary, compact = true)
}

@Composable
private fun ChatPanel(vm: LiveStreamViewModel, controller: AppController, modifier: Modifier) {
    val app = controller.container
    Column(modifier.paneBackground().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionTitle(app.pickByLanguage("Чат", "Chat", "Chat"))
        // The pinned message is shown above the list, so it stays visible however far the chat
        // scrolls.
        vm.pinnedMessage?.let { AppText("📌 ${it.authorDisplayName}: ${it.text}", AppTypography.bodySmall, color = AppColors.warningAmber) }
        val state = rememberLazyListState()
        // The box takes the pane's remaining height, so the list scrolls inside it. The scrollbar
        // shares the list's state and overlays the right edge.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(Modifier.fillMaxSize(), state, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Keying by stableId keeps each row's identity across inserts and removals, so the
                // scroll position follows the right message. The keys must be unique, because
                // LazyColumn throws on a duplicate key.
                items(vm.chatItems, key = { it.stableId }) { renderChatItem(it, vm, controller) }
            }
            ListScrollbar(state, Modifier.align(Alignment.CenterEnd))
        }
        vm.replyMessage?.let { reply ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A leading "@" is removed and then one is added back, so "@bob" and "bob" both
                // show as "@bob".
                AppText(app.pickByLanguage("Ответ ", "Reply to ", "Antwort an ") + "@" + reply.authorUsername.removePrefix("@"), AppTypography.bodySmall, Modifier.weight(1f), maxLines = 1)
                // The × button clears replyMessage, which removes this row and the reply target.
                AppTextButton("×", { vm.replyMessage = null }, role = DisplayRole.Secondary, compact = true)
            }
        }
        // The cooldown counter is shown only while the remaining time is positive.
        if (vm.chatCooldownRemaining > 0) AppText("${vm.chatCooldownRemaining} s", AppTypography.bodySmall)
        // The draft lives in the view model rather than in local state, and submitting calls
        // vm.sendChat. The field is disabled once the stream has ended.
        AppTextField(
            vm.chatDraft,
            vm::updateChatDraft,
            placeholder = app.pickByLanguage("Сообщение", "Message", "Nachricht"),
            onSubmit = vm::sendChat,
            enabled = !vm.hasEnded,
        )
    }
}

/** One chat line: a system notice, or a message with its reply quote and the actions the viewer may take on it. */
@Composable
fun renderChatItem(item: LiveStreamChatItem, viewModel: LiveStreamViewModel, controller: AppController) {
    val app = controller.container
    // The when is a statement, so a chat item that is neither a system item nor a message item
    // draws nothing.
    when (item) {
        is LiveStreamSystemItem -> AppText(item.text, AppTypography.bodySmall, color = AppColors.successGreen)
        is LiveStreamMessageItem -> Column {
            val message = item.message
            // The reply quote is a single line and appears only when the message carries non-blank
            // reply text.
            if (message.replyToText.isNotBlank()) {
                AppText("↪ @${message.replyToAuthorUsername.removePrefix("@")}: ${message.replyToText}", AppTypography.bodySmall, maxLines = 1)
            }
            AppText(message.authorDisplayName, AppTypography.labelLarge, color = AppColors.warningAmber, maxLines = 1)
            AppText(message.text, AppTypography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Reply only stores the message in viewModel.replyMessage; ChatPanel then shows
                // the reply row and keeps it until the × button clears it.
                AppTextButton(app.pickByLanguage("Ответить", "Reply", "Antworten"), { viewModel.replyMessage = message }, role = DisplayRole.Secondary, compact = true)
                // Pin and delete are offered only to the stream's owner.
                if (viewModel.isOwner) {
                    AppTextButton(app.pickByLanguage("Закрепить", "Pin", "Anheften"), { viewModel.pinMessage(message) }, role = DisplayRole.Secondary, compact = true)
                    AppTextButton(app.pickByLanguage("Удалить", "Delete", "Löschen"), { viewModel.deleteChatMessage(message) }, role = DisplayRole.Secondary, compact = true)
                }
            }
            // Moderation buttons appear under messages for the owner, except under the owner's own
            // messages.
            if (viewModel.isOwner && message.authorUserId != controller.user.userId) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { ModerationButtons(viewModel, controller, message.authorUserId) }
            }
        }
    }
}
