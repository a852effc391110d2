/*
 * Builds the side panel that shows one post's comments and the composer used to write a new
 * comment. CommentsPanel looks up the post in the app's post feed by id and re-fetches it every
 * six seconds while the panel is shown. It lists the sorted comments through CommentRow and keeps
 * the draft, reply target, sending flag, error text and cooldown deadline, all keyed to the post
 * id. CommentRow passes replies back up to the panel through its callback, and sends votes, pins,
 * deletes, moderator removals and reports to the feed or the moderation service. Reaction draws
 * one clickable vote icon with its count.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.PostFeed
import com.belvalor.desktop.ui.components.AnimatedImage
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.FramedAvatar
import com.belvalor.desktop.ui.components.IconPaths
import com.belvalor.desktop.ui.components.ListScrollbar
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.components.PkTextArea
import com.belvalor.desktop.ui.connect.MediaPicker
import com.belvalor.desktop.ui.moderation.ReasonDialog
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.shared.domain.model.Post
import com.belvalor.shared.domain.model.PostComment
import com.belvalor.shared.ui.util.formatRelativeTime

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.PkMenu
import com.belvalor.desktop.ui.components.PkMenuItem

@Composable
fun CommentsPanel(postId: Long, main: AppController, modifier: Modifier = Modifier) {
    val vm = main.container
    val feed = main.postFeed
    // The post is null until the feed holds it; the header then drops the count and the list
    // treats it as having no comments.
    val post = feed.posts[postId]
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Keying these remembers on postId means opening another post discards its draft, reply
    // target, error and cooldown instead of carrying them over.
    var draft by remember(postId) { mutableStateOf("") }
    var replyTarget by remember(postId) { mutableStateOf<PostComment?>(null) }
    var sending by remember(postId) { mutableStateOf(false) }
    var errorMessage by remember(postId) { mutableStateOf<String?>(null) }
    // Epoch-millisecond deadline before which sending is refused; the starting value 0 is always
    // in the past, so the first send is never blocked.
    var cooldownUntil by remember(postId) { mutableStateOf(0L) }

    // Refresh the post every six seconds while the panel is open.
    LaunchedEffect(postId) {
        // The loop ends only when the effect's coroutine is cancelled, which happens when postId
        // changes or the panel leaves composition; delay is the point where that cancellation
        // lands. runCatching stops one failed fetch from ending the polling.
        while (true) {
            runCatching { feed.fetchPost(postId) }
            delay(6_000)
        }
    }

    Column(modifier = modifier.width(400.dp).fillMaxHeight().background(AppColors.brandBlue)) {
        Row(Modifier.fillMaxWidth().height(50.dp).padding(start = 14.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // With three loaded comments the English header reads "Comments · 3".
            AppText(vm.pickByLanguage("Комментарии", "Comments", "Kommentare") + (post?.let { " · ${it.comments.size}" } ?: ""), AppTypography.labelLarge.copy(fontSize = 16.sp), modifier = Modifier.weight(1f))
            AppIconButton(AppIcons.close, vm.pickByLanguage("Закрыть", "Close", "Schließen"), onClick = { main.clearSelectedItem() })
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(AppColors.whiteOverlay8))
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val comments = post?.comments ?: emptyList()
            // The empty-state text sits under the LazyColumn in the same Box, which stays visible
            // because the empty list draws nothing over it.
            if (comments.isEmpty()) {
                AppText(vm.pickByLanguage("Пока тихо. Напиши первым.", "Quiet so far. Be the first to write.", "Noch ruhig. Schreib als Erster."), AppTypography.bodyMedium, modifier = Modifier.align(Alignment.Center))
            }
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // PostFeed decides the order; keying items by id ties each row's remembered state,
                // such as an open menu, to its comment across refreshes.
                val sorted = PostFeed.sortComments(comments)
                items(sorted, key = { it.id }) { comment -> if (post != null) CommentRow(comment, post, main) { replyTarget = comment } }
            }
            ListScrollbar(listState, Modifier.align(Alignment.CenterEnd))
        }
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            replyTarget?.let { target ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    AppText(vm.pickByLanguage("Ответ: ", "Replying to ", "Antwort an ") + target.authorDisplayName, AppTypography.bodySmall, Modifier.weight(1f), AppColors.successGreen, maxLines = 1)
                    AppIconButton(AppIcons.close, vm.pickByLanguage("Не отвечать", "Cancel reply", "Antwort abbrechen"), size = 22.dp, onClick = { replyTarget = null })
                }
            }
            errorMessage?.let { AppText(it, AppTypography.bodyMedium, color = AppColors.lightRed) }
            // Sends the text with an optional GIF; blocked while sending or during the cooldown.
            val send: (String, String?) -> Unit = send@{ text, gifUrl ->
                if (text.isEmpty() && gifUrl == null || sending) return@send
                val now = System.currentTimeMillis()
                if (now < cooldownUntil) {
                    // Rounds up to whole seconds: 1,500 ms left gives (1500 + 999) / 1000 = 2, and
                    // 1 ms left gives 1.
                    val seconds = (cooldownUntil - now + 999) / 1000
                    errorMessage = vm.pickByLanguage("Подожди ещё $seconds с", "Wait $seconds more seconds", "Warte noch $seconds Sekunden")
                    return@send
                }
                sending = true
                errorMessage = null
                // Stickers send their own text, so the draft is cleared afterwards only when the
                // sent text is the trimmed draft itself.
                val clearDraft = text == draft.trim()
                scope.launch {
                    try {
                        // sendComment's return value becomes the new cooldown deadline. If it
                        // throws, the draft, reply target and deadline are kept and the exception
                        // message is shown; a null message shows no error line.
                        cooldownUntil = feed.sendComment(postId, text, gifUrl, replyTarget?.id)
                        if (clearDraft) draft = ""
                        replyTarget = null
                    } catch (e: Exception) {
                        errorMessage = e.message
                    } finally {
                        // Runs on success and failure alike, so the composer always unlocks after
                        // a request ends.
                        sending = false
                    }
                }
            }
            // Trimming turns a whitespace-only draft into an empty string, which send then
            // rejects.
            val submit = { send(draft.trim(), null) }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                // Unlike the composer state this flag is not keyed to postId, so the picker's open
                // state does not reset when a different post is opened.
                var emojiVisible by remember { mutableStateOf(false) }
                Box {
                    AppIconButton(AppIcons.smile, vm.pickByLanguage("Эмодзи, стикеры и GIF", "Emoji, stickers and GIFs", "Emoji, Sticker und GIFs"), size = 42.dp, tint = if (emojiVisible) AppColors.successGreen else AppColors.lightRed, onClick = { emojiVisible = !emojiVisible })
                    if (emojiVisible) {
                        // The offset is in pixels and moves the popup up from the button; a
                        // focusable popup reports outside clicks through onDismissRequest.
                        Popup(alignment = Alignment.BottomStart, offset = IntOffset(0, -48), onDismissRequest = { emojiVisible = false }, properties = PopupProperties(focusable = true)) {
                            // Emoji are appended to the draft under the same 500-character cap. A
                            // sticker closes the picker and is sent as the whole text. A GIF
                            // closes it and sends the current trimmed draft with the GIF's
                            // mediaId.
                            MediaPicker(main, true, true, "post", { emoji -> draft = (draft + emoji).take(500) }, { sticker -> emojiVisible = false; send(sticker, null) }, { gif -> emojiVisible = false; send(draft.trim(), gif.mediaId) })
                        }
                    }
                }
                // Every edit is cut to 500 characters, so a pasted draft never exceeds that
                // length.
                PkTextArea(value = draft, onValueChange = { draft = it.take(500) }, modifier = Modifier.weight(1f), placeholder = vm.pickByLanguage("Напиши комментарий", "Write a comment", "Schreib einen Kommentar"), minHeight = 42.dp, onSubmit = submit)
                // This only enables or disables the button; Enter-submit from the text area is not
                // gated here and relies on the checks inside send.
                val canSend = draft.isNotBlank() && !sending
                AppButton(vm.pickByLanguage("Отправить", "Send", "Senden"), onClick = submit, enabled = canSend, height = 42.dp)
            }
        }
    }
}

/** Comment row with avatar, badge, reply-to, like/dislike, media and a three-dots menu. */
@Composable
internal fun CommentRow(comment: PostComment, post: Post, main: AppController, onReply: () -> Unit) {
    val vm = main.container
    val feed = main.postFeed
    // Whether the signed-in user wrote this comment; together with isPostAuthor it decides which
    // menu items appear.
    val mine = comment.authorUserId == main.user.userId
    var removeOpen by remember { mutableStateOf(false) }

    if (removeOpen) {
        // Confirming asks the moderation service to delete the comment with the given reason, then
        // removes it from the local feed; the dialog's second result is ignored.
        ReasonDialog(
            vm.pickByLanguage("Причина удаления комментария", "Reason for removing the comment", "Grund für das Entfernen"),
            vm.pickByLanguage("Удалить", "Remove", "Entfernen"),
            false,
            main,
            { removeOpen = false },
        ) { reason, _ ->
            main.moderation.deleteTargetThen("comment", comment.id.toString(), reason) { feed.removeComment(post.id, comment.id) }
        }
    }

    // Whether the signed-in user wrote the post, which grants pin and delete rights over every
    // comment under it.
    val isPostAuthor = post.authorUserId == main.user.userId
    var menuOpen by remember { mutableStateOf(false) }
    var reportOpen by remember { mutableStateOf(false) }

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Clicking the avatar opens the author's profile; a null indication suppresses the press
        // ripple.
        FramedAvatar(DefaultArtCache.resolveUrl(comment.authorAvatarUri, comment.authorAvatarId), comment.authorDisplayName, comment.authorAvatarFrameId, 34.dp, Modifier.pointerHoverIcon(PointerIcon.Hand).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { main.openProfile(comment.authorUserId) })
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // A weight without fill lets a long name shrink, so the badge, time and pinned
                // label stay visible.
                AppText(comment.authorDisplayName, AppTypography.labelLarge, modifier = Modifier.weight(1f, fill = false), maxLines = 1)
                Verified(comment.authorBadge, comment.authorRole)
                AppText(formatRelativeTime(comment.createdAt, vm.language), AppTypography.bodySmall, maxLines = 1)
                if (comment.pinned) AppText(vm.pickByLanguage("· закреплён", "· pinned", "· angepinnt"), AppTypography.bodySmall, color = AppColors.successGreen, maxLines = 1)
            }
            val replyTo = comment.replyToDisplayName
            // A blank replyToDisplayName means the comment is not a reply, so no line is drawn.
            if (replyTo.isNotBlank()) AppText(vm.pickByLanguage("в ответ ", "to ", "an ") + replyTo, AppTypography.bodySmall, color = AppColors.lightBlueGray, maxLines = 1)
            if (comment.text.isNotBlank()) RichTextView(comment.text, main, style = AppTypography.bodyLarge)
            // Attached media is capped at 240 by 140 dp, and clicking it opens the media view.
            comment.mediaUri?.let { media ->
                AnimatedImage(media, Modifier.heightIn(max = 140.dp).widthIn(max = 240.dp).clip(AppAssets.cutMedium).clickable { main.openMedia(media) })
            }
            // Like, dislike, reply and the three-dots menu.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // true marks a like and false a dislike; what a repeated vote does is up to the
                // feed.
                Reaction(AppIcons.thumbsUp, comment.likes, comment.likedByMe) { feed.voteComment(post.id, comment.id, true) }
                Reaction(AppIcons.thumbsDown, comment.dislikes, comment.dislikedByMe) { feed.voteComment(post.id, comment.id, false) }
                AppTextButton(vm.pickByLanguage("Ответить", "Reply", "Antworten"), onReply)
                Spacer(modifier = Modifier.weight(1f))
                Box {
                    AppIconButton(AppIcons.moreVertical, vm.pickByLanguage("Ещё", "More", "Mehr"), size = 24.dp, onClick = { menuOpen = true })
                    if (menuOpen) {
                        PkMenu({ menuOpen = false }) {
                            // Each item closes the menu before acting. A moderator looking at
                            // someone else's comment on someone else's post sees only "Remove as a
                            // moderator" and "Report". The post author sees Pin or Unpin and
                            // Delete on every comment, plus Report on comments by others.
                            if (isPostAuthor) PkMenuItem(if (comment.pinned) vm.pickByLanguage("Открепить", "Unpin", "Loslösen") else vm.pickByLanguage("Закрепить", "Pin", "Anpinnen"), onClick = { menuOpen = false; feed.pinComment(post.id, comment.id, !comment.pinned) })
                            if (mine || isPostAuthor) PkMenuItem(vm.pickByLanguage("Удалить", "Delete", "Löschen"), onClick = { menuOpen = false; feed.deleteComment(post.id, comment.id) }, danger = true)
                            if (main.canModerate() && !mine && !isPostAuthor) PkMenuItem(vm.pickByLanguage("Удалить как модератор", "Remove as a moderator", "Als Moderator entfernen"), onClick = { menuOpen = false; removeOpen = true }, danger = true)
                            if (!mine) PkMenuItem(vm.pickByLanguage("Пожаловаться", "Report", "Melden"), onClick = { menuOpen = false; reportOpen = true })
                        }
                    }
                }
            }
        }
    }
    // The report dialog is drawn outside the row layout and clears its own flag when dismissed.
    if (reportOpen) {
        showReportDialog("comment", comment.id.toString(), main) { reportOpen = false }
    }
}

/**
 * Draws one vote control: the icon and count turn green when the user's own vote is active and red
 * otherwise, and the whole row takes clicks without a ripple.
 */
@Composable
private fun Reaction(icon: IconPaths, count: Int, active: Boolean, onClick: () -> Unit) {
    Row(Modifier.pointerHoverIcon(PointerIcon.Hand).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        PkIcon(icon, size = 15.dp, tint = if (active) AppColors.successGreen else AppColors.lightRed)
        AppText(count.toString(), AppTypography.bodySmall.copy(fontWeight = FontWeight.SemiBold, fontSize = 12.sp), color = if (active) AppColors.successGreen else AppColors.lightRed)
    }
}
