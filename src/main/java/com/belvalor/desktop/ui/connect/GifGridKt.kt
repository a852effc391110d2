/*
 * Builds the bottom composer of a chat screen and shows exactly one layout at a time: a selection
 * bar when messages are selected, a blocked notice, a voice recording bar, or the normal row of
 * attach button, text field, emoji button and a send or microphone button. ChatInputBar reads chat
 * state from the ChatViewModel and writes changes back through it (input, attachment, replyTarget,
 * editing). Its own remembered state covers only the UI: which popup is open and the active
 * VoiceRecorder. Most private helpers below either read or flip one MutableState flag or forward a
 * single call to the view model, and ChatInputBar's remembered click lambdas call them. A
 * recording goes through start, then either finish or cancel, and the recorder is held in
 * recorderState only from a successful start until one of those two ends.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.Attachment
import com.belvalor.desktop.app.chat.ChatViewModel
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.desktop.app.chat.MessageFormatter
import com.belvalor.desktop.media.VoiceRecorder
import com.belvalor.desktop.net.FileUploader
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.IconPaths
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.PkEmojiField
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.PkPointMenu
import com.belvalor.desktop.ui.components.PkIcon

@Composable
internal fun ChatInputBar(vm: ChatViewModel, app: AppController) {
    // Selection mode is checked first, so a selection hides the composer even while editing,
    // replying or recording.
    if (vm.selectedIds.isNotEmpty()) {
        SelectionBar(vm, app)
        return
    }
    // With a blockedReason but no editingMessage, the blocked notice replaces the composer.
    // Without a blockedReason this check is skipped entirely.
    vm.blockedReason?.let { reason ->
        if (vm.editingMessage == null) {
            // Returning here composes nothing else, so the recording bar and the banners are not
            // shown while the notice is up.
            BlockedNotice(reason, vm, app)
            return
        }
    }
    // model supplies pickByLanguage and language; the helpers below receive it under the parameter
    // name app, while the AppController is passed to them as controller.
    val model = app.container
    // The state below is remembered without keys, so it lives as long as ChatInputBar stays in
    // composition; a different vm in the same place keeps any open popup or running recorder.
    val composerFocus = remember { FocusRequester() }
    val recorderState = remember { mutableStateOf<VoiceRecorder?>(null) }
    val emojiOpen = remember { mutableStateOf(false) }
    val attachOpen = remember { mutableStateOf(false) }
    val recordingScope = rememberCoroutineScope()

    val editing = vm.editingMessage
    val reply = vm.replyTarget
    // The effect restarts whenever vm, the edited message or the reply target changes, so entering
    // edit or reply mode moves focus to the text field; runCatching stops a failed focus request,
    // for example before the field is attached, from ending the effect with an exception.
    LaunchedEffect(vm, editing, reply) {
        runCatching { composerFocus.requestFocus() }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(AppColors.brandBlue),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(AppColors.whiteOverlay8),
        )
        // The typing line appears only for direct chats; the is-check also smart-casts vm so
        // isTyping can be read.
        if (vm is DirectChatViewModel && vm.isTyping) {
            AppText(
                model.pickByLanguage("печатает…", "typing…", "schreibt…"),
                AppTypography.bodySmall,
                Modifier.padding(start = 16.dp, top = 5.dp),
                AppColors.warningAmber,
            )
        }
        // ── строка контекста ──
        vm.editingMessage?.let { original ->
            ContextBanner(
                icon = AppIcons.edit,
                title = model.pickByLanguage(
                    "Изменение сообщения",
                    "Editing a message",
                    "Nachricht bearbeiten",
                ),
                preview = MessageFormatter.messagePreview(original, model.language),
                cancelLabel = model.pickByLanguage("Отмена", "Cancel", "Abbrechen"),
                onCancel = remember(vm) {
                    { vm.clearEditing() }
                },
            )
        }
        // The author label falls back in order: a non-blank senderName, the current user's name
        // for own messages, the partner's name in a direct chat, and otherwise an empty string.
        vm.replyTarget?.let { original ->
            val authorName = when {
                original.senderName.isNotBlank() -> original.senderName
                original.mine -> app.user.displayName
                else -> (vm as? DirectChatViewModel)?.partner?.displayName.orEmpty()
            }
            ContextBanner(
                icon = AppIcons.cornerDownLeft,
                title = model.pickByLanguage(
                    "Ответ: $authorName",
                    "Reply to $authorName",
                    "Antwort an $authorName",
                ),
                preview = MessageFormatter.messagePreview(original, model.language),
                cancelLabel = model.pickByLanguage("Отмена", "Cancel", "Abbrechen"),
                onCancel = remember(vm) {
                    { vm.replyTarget = null }
                },
            )
        }
        // The preview appears whenever an attachment is set, and removing it only clears
        // vm.attachment.
        vm.attachment?.let { file ->
            AttachmentPreview(
                attachment = file,
                app = model,
                onRemove = remember(vm) {
                    { detachFile(vm) }
                },
            )
        }

        val recorder = recorderState.value
        if (recorder != null) {
            // Both callbacks are remembered with the recorder as a key, so each new recording gets
            // lambdas bound to that recorder rather than to an earlier one.
            val stopRecording = remember(recorder) {
                { finishRecording(recorder, recorderState) }
            }
            val sendRecording = remember(recorder, recorderState, vm, app, model) {
                { handleRecordingResult(recorder, recorderState, vm, app, model) }
            }
            // While recording, the recording bar takes the place of the main row, and the banners
            // above it stay visible.
            recordingBar(
                recorder = recorder,
                app = model,
                onCancel = stopRecording,
                onSend = sendRecording,
            )
            // Column's content lambda is inline, so this return leaves ChatInputBar itself and the
            // main row below is not composed.
            return
        }

        // ── основной ряд ──
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The attach button is shown only when attaching is allowed and no editingMessage is set.
            if (vm.canAttach && vm.editingMessage == null) {
                // The Box gives the attach menu an anchor at the button's top-left corner.
                Box(contentAlignment = Alignment.TopStart) {
                    AppIconButton(
                        icon = AppIcons.paperclip,
                        contentDescription = model.pickByLanguage(
                            "Прикрепить файл",
                            "Attach a file",
                            "Datei anhängen",
                        ),
                        onClick = remember(vm) {
                            { pickPhotoOrVideo(vm, attachOpen) }
                        },
                        size = 40.dp,
                    )
                    // isSending only reads the attach menu's open flag, which the paperclip button
                    // sets and hideAttachMenu clears.
                    if (isSending(attachOpen)) {
                        PkPointMenu(
                            at = IntOffset(0, -96),
                            onDismiss = remember {
                                { hideAttachMenu(attachOpen) }
                            },
                            width = 200.dp,
                        ) {
                            // this is the receiver scope of the menu's content lambda, handed on
                            // as AttachOptions' scope.
                            AttachOptions(model, vm, app, attachOpen, this)
                        }
                    }
                }
            }
            // The field takes the width left over between the buttons through weight(1f) and grows
            // from 40 dp to at most 180 dp; submitting calls cancelSending, which forwards to
            // vm.submitInput.
            PkEmojiField(
                value = vm.input,
                onValueChange = remember(vm) {
                    { value: TextFieldValue -> updateInput(vm, value) }
                },
                placeholder = model.pickByLanguage(
                    "Напиши сообщение", "Write a message", "Schreib eine Nachricht",
                ),
                modifier = Modifier.weight(1f),
                minHeight = 40.dp,
                maxHeight = 180.dp,
                onSubmit = remember(vm) {
                    { cancelSending(vm) }
                },
                onKey = remember(vm) { @Suppress("ObjectLiteralToLambda") object : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {

                    /**
                     * Returning true marks the key as handled; false leaves it to the text field.
                     */
                    override fun invoke(event: androidx.compose.ui.input.key.KeyEvent): Boolean {
                        // Only key-down events are handled, so one press acts once and the
                        // matching key-up is never consumed.
                        if (event.type != androidx.compose.ui.input.key.KeyEventType.KeyDown) return false
                        if (event.key == androidx.compose.ui.input.key.Key.Escape) {
                            // Escape unwinds one layer per press in a fixed order: editingMessage
                            // first, then replyTarget, then the attachment. The key is consumed
                            // only when something was cleared, so with nothing to clear it reaches
                            // the field unchanged.
                            return when {
                                vm.editingMessage != null -> {
                                    vm.clearEditing(); true
                                }

                                vm.replyTarget != null -> {
                                    vm.replyTarget = null; true
                                }

                                vm.attachment != null -> {
                                    vm.attachment = null; true
                                }

                                else -> false
                            }
                        }
                        // Up only edits the last own message when the field is empty, so in a
                        // field with text the arrow still moves the caret; it applies only in
                        // direct chats.
                        if (
                            event.key == androidx.compose.ui.input.key.Key.DirectionUp &&
                            vm.input.text.isEmpty() &&
                            vm is DirectChatViewModel
                        ) {
                            vm.editLastOwnMessage(); return true
                        }
                        // Ctrl+V attaches the file pasteFile() finds on the clipboard, if there is one.
                        if (
                            event.isCtrlPressed &&
                            event.key == androidx.compose.ui.input.key.Key.V &&
                            vm.canAttach
                        ) {
                            // Ctrl+V is consumed only when pasteFile() returns a file; a
                            // null lets the key fall through to the field's normal paste handling.
                            val dir = (pasteFile() ?: return false)
                            // toAttachment picks Media when FileUploader knows a MIME type for the
                            // file name, and AsFile otherwise.
                            vm.attachment = dir.toAttachment(vm)
                            return true
                        }
                        return false
                    }
                } },
                focusRequester = composerFocus,
            )
            // The emoji button's tint turns amber while the picker is open.
            Box(contentAlignment = Alignment.TopStart) {
                AppIconButton(
                    icon = AppIcons.smile,
                    contentDescription = model.pickByLanguage(
                        "Эмодзи, стикеры и GIF",
                        "Emoji, stickers and GIFs",
                        "Emoji, Sticker und GIFs",
                    ),
                    tint = if (isMenuOpen(emojiOpen)) AppColors.warningAmber else AppColors.successGreen,
                    onClick = remember { { toggleMenu(emojiOpen) } },
                    size = 40.dp,
                )
                if (isMenuOpen(emojiOpen)) {
                    // The popup is focusable, so it takes keyboard focus while open, and a dismiss
                    // request closes it through closeMenu.
                    Popup(
                        alignment = Alignment.BottomEnd,
                        offset = IntOffset(0, -48),
                        onDismissRequest = remember { { closeMenu(emojiOpen) } },
                        properties = PopupProperties(focusable = true),
                    ) {
                        // Both flags passed to MediaPicker are true only when no message is being
                        // edited. Sending text or a GIF closes the picker before it sends, while
                        // insertText leaves it open so several items can be inserted.
                        MediaPicker(app, vm.editingMessage == null, vm.editingMessage == null, "chat", vm::insertText, { closeMenu(emojiOpen); vm.sendText(it) }, { closeMenu(emojiOpen); vm.sendGif(it) })
                    }
                }
            }
            // Whitespace alone does not count as content: "  " with no attachment gives false.
            val readyToSend = vm.input.text.isNotBlank() || vm.attachment != null
            // The microphone appears only when there is nothing to send, voice is allowed and no
            // edit is in progress; in every other case the send button is shown, even if it is
            // empty.
            if (!readyToSend && vm.canRecordVoice && vm.editingMessage == null) {
                AppIconButton(
                    icon = AppIcons.mic,
                    contentDescription = model.pickByLanguage(
                        "Голосовое сообщение", "Voice message", "Sprachnachricht",
                    ),
                    onClick = remember(recordingScope, app, model, recorderState) {
                        { startRecording(recordingScope, app, model, recorderState) }
                    },
                    size = 40.dp,
                )
            } else {
                // The icon switches to a check mark while editingMessage is set. The tint highlights
                // the button only when there is something to send.
                AppIconButton(
                    icon = if (vm.editingMessage != null) AppIcons.check else AppIcons.send,
                    contentDescription = model.pickByLanguage("Отправить", "Send", "Senden"),
                    onClick = remember(vm) { { cancelRecording(vm) } },
                    size = 40.dp,
                    tint = if (readyToSend) AppColors.warningAmber else AppColors.successGreen,
                )
            }
        }
    }
}

/**
 * Draws one strip above the composer for editing or replying; onCancel is wired to the cancel
 * label only.
 */
@Composable
private fun ContextBanner(
    icon: IconPaths,
    title: String,
    preview: String,
    cancelLabel: String,
    onCancel: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(AppColors.brandTeal, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PkIcon(icon, tint = AppColors.successGreen)
        // The weighted column is measured after the icon and the cancel label, so long titles and
        // previews are cut off with an ellipsis and the label stays visible.
        Column(Modifier.weight(1f)) {
            AppText(title, AppTypography.bodySmall, color = AppColors.successGreen,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            AppText(preview, AppTypography.bodySmall, color = AppColors.successGreen,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        AppText(
            cancelLabel, AppTypography.bodySmall,
            modifier = Modifier.clickable(onClick = onCancel).padding(4.dp),
            color = AppColors.lightRed,
        )
    }
}

/**
 * Draws one tappable row of the attach menu; the whole row width is clickable.
 */
@Composable
private fun attachRow(icon: IconPaths, label: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PkIcon(icon, tint = AppColors.successGreen)
        AppText(label, AppTypography.bodyMedium, color = AppColors.paleMint)
    }
}

/**
 * Each option closes the menu before it opens the file chooser, so the menu is gone whether or not
 * a file is picked.
 */
@Composable
private fun AttachOptions(
    app: AppViewModel,
    vm: ChatViewModel,
    controller: AppController,
    open: MutableState<Boolean>,
    scope: ColumnScope,
) {
    attachRow(AppIcons.image, app.pickByLanguage("Фото или видео", "Photo or video", "Foto oder Video")) {
        hideAttachMenu(open)
        // A null from chooseFile leaves the current attachment as it was.
        chooseFile(FileUploader.getMediaExtensions())?.let { vm.attachment = Attachment.Media(it) }
    }
    attachRow(AppIcons.file, app.pickByLanguage("Файл до 5 МБ", "File up to 5 MB", "Datei bis 5 MB")) {
        hideAttachMenu(open)
        val file = chooseFile(FileUploader.getChatFileExtensions()) ?: return@attachRow
        // 5_242_880 bytes is 5 × 1024 × 1024, the limit the menu label names.
        if (file.length() > 5_242_880L) {
            controller.showToast(app.pickByLanguage("Файл больше 5 МБ", "The file is over 5 MB", "Die Datei ist größer als 5 MB"))
        } else {
            vm.attachment = Attachment.AsFile(file)
        }
    }
}

/** A picture or video goes as media; anything else as a file. */
fun File.toAttachment(chat: ChatViewModel): Attachment =
    if (FileUploader.lookupMimeType(name) != null) Attachment.Media(this) else Attachment.AsFile(this)

/**
 * Picks the unit by threshold. For 1_572_864 bytes the result is "1.5 MB"; for 1536 the integer
 * division gives "1 KB"; for 1023 it gives "1023 B".
 */
internal fun formatFileSize(bytes: Long): String = when {
    // String.format here uses the default locale, so the decimal separator can be a comma, as in
    // "1,5 MB".
    bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    bytes >= 1024 -> "${bytes / 1024} KB"
    else -> "$bytes B"
}

/**
 * Clears the attachment that the preview's remove action shows.
 */
private fun detachFile(vm: ChatViewModel) { vm.attachment = null }

private fun updateInput(vm: ChatViewModel, value: TextFieldValue) = vm.onInputChanged(value)

/**
 * Submitting the field and tapping the send button both end in vm.submitInput.
 */
private fun cancelSending(vm: ChatViewModel) = vm.submitInput()

private fun cancelRecording(vm: ChatViewModel) = vm.submitInput()

/**
 * Only opens the attach menu; choosing a file happens later in AttachOptions.
 */
private fun pickPhotoOrVideo(vm: ChatViewModel, open: MutableState<Boolean>) { open.value = true }

private fun isSending(open: MutableState<Boolean>) = open.value

private fun hideAttachMenu(open: MutableState<Boolean>) { open.value = false }

private fun isMenuOpen(open: MutableState<Boolean>) = open.value

/**
 * Each click on the emoji button flips the picker between open and closed.
 */
private fun toggleMenu(open: MutableState<Boolean>) { open.value = !open.value }

private fun closeMenu(open: MutableState<Boolean>) { open.value = false }

/**
 * Each call makes a fresh VoiceRecorder and starts it in the composition's coroutine scope, which
 * is cancelled if ChatInputBar leaves composition.
 */
private fun startRecording(
    scope: CoroutineScope,
    controller: AppController,
    app: AppViewModel,
    state: MutableState<VoiceRecorder?>,
) {
    // The recorder is written to state only after start succeeds, and that write is what swaps the
    // main row for the recording bar.
    val recorder = VoiceRecorder()
    scope.launch {
        // The recorder is kept only once it runs; a microphone that can't be opened shows a toast.
        runCatching { recorder.start { } }.fold(
            onSuccess = { state.value = recorder },
            onFailure = {
                controller.showToast(
                    app.pickByLanguage("Не удалось начать запись", "Could not start recording", "Aufnahme konnte nicht gestartet werden"),
                )
            },
        )
    }
}

/** Cancelling discards the recording without sending it. */
private fun finishRecording(recorder: VoiceRecorder, state: MutableState<VoiceRecorder?>) {
    // Cancelling the recorder comes before clearing state, and clearing state brings back the main
    // row on the next recomposition.
    recorder.cancel()
    state.value = null
}

/**
 * Turns a finished recording into a voice message. A null from finish means the recording was too
 * short, and an exception shows the failure toast.
 */
private fun handleRecordingResult(
    recorder: VoiceRecorder,
    state: MutableState<VoiceRecorder?>,
    vm: ChatViewModel,
    controller: AppController,
    app: AppViewModel,
) {
    // The bar's poll may ask again after a click has sent or dropped this recording.
    if (state.value !== recorder) return
    // The bar closes before the outcome is handled, so a failed finish still frees the microphone button.
    val outcome = runCatching { recorder.finish() }
    state.value = null
    outcome.fold(
        onSuccess = { recording ->
            if (recording != null) {
                // The voice message is sent with no check of the input field or attachment, so any
                // typed text remains in the field.
                vm.sendVoice(recording)
            } else {
                controller.showToast(app.pickByLanguage("Запись слишком короткая", "The recording is too short", "Die Aufnahme ist zu kurz"))
            }
        },
        onFailure = { controller.showToast(app.pickByLanguage("Запись не удалась", "Recording failed", "Aufnahme fehlgeschlagen")) },
    )
}
