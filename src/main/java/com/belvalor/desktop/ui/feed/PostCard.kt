/*
 * Renders one post as a card and hosts the dialogs the card opens. The card reads the post and
 * sends every action (view counting, pin, delete, vote, like) through controller.postFeed. The
 * flags that open the edit and report dialogs are remembered inside the card. Each dialog keeps
 * its own draft, error and busy state and sets busy before launching its submit coroutine, leaving
 * the rest to submitPostEdit or submitReport. chooseFiles opens the native picker that both the
 * composer and the edit dialog use.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.core.NativeFileDialog
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.net.FileUploader
import com.belvalor.desktop.ui.components.AnimatedImage
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.CheckboxRow
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.FramedAvatar
import com.belvalor.desktop.ui.components.PkDialog
import com.belvalor.desktop.ui.components.PkMenu
import com.belvalor.desktop.ui.components.PkMenuItem
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.domain.model.Post
import com.belvalor.shared.ui.util.formatRelativeTime
import java.io.File
import kotlinx.coroutines.launch

/** A post with its author, text, media, poll and actions; [compact] shortens the text. */
@Composable
fun renderPostCard(post: Post, controller: AppController, compact: Boolean = false) {
    val vm = controller.container
    val feed = controller.postFeed
    // Decides which menu items appear: the author gets pin, edit and delete, and everyone else
    // gets only report.
    val mine = post.authorUserId == controller.user.userId
    val menuOpen = remember { mutableStateOf(false) }
    val editOpen = remember { mutableStateOf(false) }
    val reportOpen = remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Keyed on the post id, so the view is recorded each time the card enters composition, not on
    // every recomposition; a card scrolled out of the lazy list and back records again.
    LaunchedEffect(post.id) { feed.recordView(post.id) }
    // Cards are capped at 640 dp wide, the same cap the composer uses.
    Column(
        Modifier.widthIn(max = 640.dp).fillMaxWidth().background(AppColors.brandBlue, AppAssets.cutXLarge).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Clicking the avatar navigates to the author's profile.
            FramedAvatar(
                DefaultArtCache.resolveUrl(post.authorAvatarUri, post.authorAvatarId),
                post.authorDisplayName,
                post.authorAvatarFrameId,
                40.dp,
                Modifier.clickable { controller.navigate(AppDestination.ProfileDestination(post.authorUserId)) },
            )
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    AppText(post.authorDisplayName, AppTypography.labelLarge, maxLines = 1)
                    Verified(post.authorBadge, post.authorRole)
                    if (post.pinned) AppText(vm.pickByLanguage("· закреплён", "· pinned", "· angepinnt"), AppTypography.bodySmall, color = AppColors.successGreen)
                }
                AppText(formatRelativeTime(post.createdAt, vm.language), AppTypography.bodySmall, maxLines = 1)
            }
            Box {
                AppTextButton("⋮", onClick = { menuOpen.value = true })
                // The menu is composed only while open, and every item closes it before running
                // its action.
                if (menuOpen.value) {
                    PkMenu({ menuOpen.value = false }) {
                        // Passes the negated pinned flag, so one item pins an unpinned post and
                        // unpins a pinned one.
                        if (mine) PkMenuItem(if (post.pinned) vm.pickByLanguage("Открепить", "Unpin", "Loslösen") else vm.pickByLanguage("Закрепить", "Pin", "Anpinnen"), onClick = { menuOpen.value = false; feed.pinPost(post.id, !post.pinned) })
                        if (mine) PkMenuItem(vm.pickByLanguage("Изменить", "Edit", "Bearbeiten"), onClick = { menuOpen.value = false; editOpen.value = true })
                        if (mine) PkMenuItem(vm.pickByLanguage("Удалить", "Delete", "Löschen"), onClick = { menuOpen.value = false; feed.deletePost(post.id) }, danger = true)
                        if (!mine) PkMenuItem(vm.pickByLanguage("Пожаловаться", "Report", "Melden"), onClick = { menuOpen.value = false; reportOpen.value = true })
                    }
                }
            }
        }
        // Blank text draws nothing. Compact cards cut the text to 4 lines, and full cards have no
        // line limit.
        if (post.text.isNotBlank()) RichTextView(post.text, controller, maxLines = if (compact) 4 else Int.MAX_VALUE)
        // Uses the URIs of the media list and falls back to the single mediaUri when that list is
        // empty; with neither, no image is drawn. The same list feeds the share text below.
        val media = post.media.map { it.uri }.ifEmpty { listOfNotNull(post.mediaUri) }
        media.forEach { url ->
            AnimatedImage(url, Modifier.heightIn(max = 360.dp).clickable { controller.openMedia(url) })
        }
        post.poll?.let { poll ->
            AppText(poll.question, AppTypography.labelLarge)
            // Each option shows its text and vote count, and the user's current choice is drawn as
            // primary. Clicking that choice again cancels the vote, while clicking any other
            // option votes for it.
            poll.options.forEach { option ->
                AppButton(
                    "${option.text} · ${option.votes}",
                    onClick = { if (poll.myOptionId == option.id) feed.cancelPollVote(post.id) else feed.votePoll(post.id, option.id) },
                    role = if (poll.myOptionId == option.id) DisplayRole.Primary else DisplayRole.Secondary,
                    fillWidth = true,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppTextButton(
                (if (post.likedByMe) "♥ " else "♡ ") + post.likes,
                onClick = { feed.toggleLike(post.id) },
            )
            AppTextButton(
                vm.pickByLanguage("Комментарии", "Comments", "Kommentare") + " · ${post.comments.size}",
                onClick = { controller.selectItemId(post.id) },
            )
            AppTextButton(
                vm.pickByLanguage("Поделиться", "Share", "Teilen"),
                onClick = {
                    clipboard.setText(AnnotatedString((listOf(post.text) + media).filter { it.isNotBlank() }.joinToString("\n")))
                    controller.showToast(vm.pickByLanguage("Скопировано", "Copied", "Kopiert"))
                },
            )
            AppText(vm.pickByLanguage("Просмотры: ", "Views: ", "Aufrufe: ") + post.views, AppTypography.bodySmall)
        }
    }
    // Both dialogs are composed after the card's column and close by clearing their flags.
    if (editOpen.value) EditPostDialog(post, controller) { editOpen.value = false }
    // Reports from a card use the type "post" and the id as a string.
    if (reportOpen.value) showReportDialog("post", post.id.toString(), controller) { reportOpen.value = false }
}

/** The author's verification mark: a badge, or the staff role. */
@Composable
fun Verified(badge: String?, role: String) {
    // Only the roles admin and moderator count as staff, and for staff the role name follows the
    // check mark.
    val staff = role == "admin" || role == "moderator"
    // Nothing is drawn for a non-staff author without a badge. Role "moderator" with no badge
    // gives "✓ moderator"; a badge with role "user" gives just "✓".
    if (badge.isNullOrBlank() && !staff) return
    AppText("✓" + (if (staff) " $role" else ""), AppTypography.bodySmall, color = AppColors.warningAmber, maxLines = 1)
}

/**
 * Edits an existing post: new text, an optional replacement picture and, when the post has media,
 * a flag to remove it. The text starts from the post each time the dialog is composed. Save sets
 * busy, which disables the button, then passes every state holder and onDone to submitPostEdit.
 */
@Composable
private fun EditPostDialog(post: Post, controller: AppController, onDone: () -> Unit) {
    val vm = controller.container
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf(post.text) }
    val file = remember { mutableStateOf<File?>(null) }
    val clearMedia = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    PkDialog(onDone) {
        AppText(vm.pickByLanguage("Изменить пост", "Edit post", "Beitrag bearbeiten"), AppTypography.headlineMedium)
        AppTextField(text.value, { text.value = it }, modifier = Modifier.fillMaxWidth())
        file.value?.let { AppText(it.name, AppTypography.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the first picked file is kept, and cancelling leaves any earlier choice in
            // place.
            AppTextButton(vm.pickByLanguage("Заменить картинку", "Replace picture", "Bild ersetzen"), onClick = { chooseFiles(false).firstOrNull()?.let { file.value = it } })
            // Remove media is offered only when the post has a single media URI or a non-empty
            // media list.
            if (post.mediaUri != null || post.media.isNotEmpty()) {
                CheckboxRow(clearMedia.value, { clearMedia.value = it }) { AppText(vm.pickByLanguage("Убрать медиа", "Remove media", "Medien entfernen")) }
            }
        }
        error.value?.let { AppText(it, color = AppColors.lightRed) }
        AppButton(
            vm.pickByLanguage("Сохранить", "Save", "Speichern"),
            onClick = {
                busy.value = true
                scope.launch { submitPostEdit(controller, post, text, file, clearMedia, onDone, vm, error, busy) }
            },
            enabled = !busy.value,
        )
    }
}

/** Asks for the reasons and a comment, then reports the post, comment or user. */
@Composable
fun showReportDialog(type: String, id: String, main: AppController, onClose: () -> Unit) {
    // The selection stores reason keys, not the translated labels. Send needs at least one reason
    // and no submit in progress. submitReport receives the selection, the comment draft, the type
    // and id, and the close, error and busy holders.
    val vm = main.container
    val scope = rememberCoroutineScope()
    val selected = remember { mutableStateOf(setOf<String>()) }
    val draft = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val reasons = listOf(
        "spam" to vm.pickByLanguage("Спам", "Spam", "Spam"),
        "abuse" to vm.pickByLanguage("Оскорбления", "Abuse", "Beleidigung"),
        "other" to vm.pickByLanguage("Другое", "Other", "Sonstiges"),
    )
    PkDialog(onClose) {
        AppText(vm.pickByLanguage("Жалоба", "Report", "Meldung"), AppTypography.headlineMedium)
        reasons.forEach { (key, label) ->
            CheckboxRow(key in selected.value, { selected.value = if (it) selected.value + key else selected.value - key }) { AppText(label) }
        }
        AppTextField(draft.value, { draft.value = it }, modifier = Modifier.fillMaxWidth(), placeholder = vm.pickByLanguage("Комментарий", "Comment", "Kommentar"))
        error.value?.let { AppText(it, color = AppColors.lightRed) }
        AppButton(
            vm.pickByLanguage("Отправить", "Send", "Senden"),
            onClick = {
                busy.value = true
                scope.launch { submitReport(main, id, type, selected, draft, vm, onClose, error, busy) }
            },
            enabled = selected.value.isNotEmpty() && !busy.value,
        )
    }
}

/** Opens the file dialog for pictures and videos; an empty list when cancelled. */
fun chooseFiles(multiple: Boolean): List<File> =
    NativeFileDialog.pickFiles("", listOf(NativeFileDialog.Filter("", FileUploader.getMediaExtensions())), multiple)
