/*
 * Composes the chat message input bar, driving the ChatViewModel from three pieces of remembered
 * local state: whether the attach menu is open, whether the sticker picker popup is open, and
 * which voice recorder is active. A read-only chat gets only a notice. Otherwise, optional reply
 * and attachment banners appear above either a recording bar or the input row. Voice capture runs
 * startVoice and then finishVoice or cancelVoice, and the recorder stays in state only between a
 * successful start and that finish or cancel. Picked files pass through chooseFile into attachFile
 * or attachImage, which hand them to chat.setAttachment.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.Attachment
import com.belvalor.desktop.app.chat.ChatViewModel
import com.belvalor.desktop.media.VoiceRecorder
import com.belvalor.desktop.net.FileUploader
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppIconButton
import java.io.File
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.PkMenuItem
import com.belvalor.desktop.ui.theme.AppColors

@Composable
private fun ChatInputBar(
    chat: ChatViewModel,
    controller: AppController,
) {
    // The container supplies both the localized strings and pickByLanguage, whose calls here pass
    // Russian, English and German variants in that order.
    val viewModel = controller.container
    val strings = viewModel.strings
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    var pickerOpen by remember { mutableStateOf(false) }
    // Stays null until a recorder has actually started, so a denied permission or a failed start
    // never shows the recording bar.
    var recorder by remember { mutableStateOf<VoiceRecorder?>(null) }

    // The recorder is built at once but started only inside the coroutine, after the microphone
    // permission check; start failures are caught and shown as a toast instead of escaping the
    // scope.
    fun startVoice() {
        val newRecorder = VoiceRecorder()
        scope.launch {
            if (!MicrophonePermission.ensureGranted()) {
                controller.showToast(
                    viewModel.pickByLanguage(
                        "Нет доступа к микрофону",
                        "Microphone access is denied",
                        "Kein Zugriff auf das Mikrofon",
                    ),
                )
                return@launch
            }
            runCatching { newRecorder.start() }.fold(
                onSuccess = { recorder = newRecorder },
                onFailure = {
                    controller.showToast(
                        viewModel.pickByLanguage(
                            "Не удалось начать запись",
                            "Could not start recording",
                            "Aufnahme konnte nicht gestartet werden",
                        ),
                    )
                },
            )
        }
    }

    fun finishVoice() {
        // Returns early when no recording is active, so a repeated finish callback does nothing.
        val active = recorder ?: return
        val outcome = runCatching { active.finish() }
        // Cleared before the outcome is handled, so the recording bar goes away whether finish
        // succeeded, returned null or threw.
        recorder = null
        outcome.fold(
            onSuccess = { recording ->
                if (recording != null) {
                    chat.sendVoice(recording)
                } else {
                    controller.showToast(
                        viewModel.pickByLanguage(
                            "Запись слишком короткая",
                            "The recording is too short",
                            "Die Aufnahme ist zu kurz",
                        ),
                    )
                }
            },
            onFailure = {
                controller.showToast(
                    viewModel.pickByLanguage(
                        "Запись не удалась",
                        "Recording failed",
                        "Aufnahme fehlgeschlagen",
                    ),
                )
            },
        )
    }

    fun cancelVoice() {
        // With no active recorder both steps do nothing.
        recorder?.cancel()
        recorder = null
    }

    fun attachFile(file: File?) {
        // A null file is ignored, leaving any existing attachment in place.
        if (file == null) return
        // The limit is 5 × 1024 × 1024 = 5,242,880 bytes: a file of exactly that length is
        // accepted, while one byte more is rejected with a toast and no attachment is set.
        if (file.length() > 5_242_880L) {
            controller.showToast(
                viewModel.pickByLanguage(
                    "Файл больше 5 МБ",
                    "The file is over 5 MB",
                    "Die Datei ist größer als 5 MB",
                ),
            )
            return
        }
        chat.setAttachment(Attachment.AsFile(file))
    }

    fun attachImage(file: File?) {
        if (file == null) return
        // Media goes straight to the attachment without the length check that attachFile applies.
        chat.setAttachment(Attachment.Media(file))
    }

    // The early return means none of the input controls are composed for a read-only chat.
    if (chat.isReadOnly) {
        BlockedChatNotice(
            text = viewModel.s("readOnlyChats", strings.readOnlyChats),
            chat = chat,
            controller = controller,
        )
        return
    }
    // Shown only when the reply target is flagged unavailable; dismissing it clears the reply
    // target entirely.
    if (chat.replyTarget?.unavailable == true) {
        ReplyUnavailableBanner(chat) { chat.setReplyTarget(null) }
    }
    // Any current attachment is previewed above the input, and its remove action sets the
    // attachment back to null.
    when (val attachment = chat.attachment) {
        null -> Unit
        else -> AttachmentPreview(attachment, viewModel) { chat.setAttachment(null) }
    }

    when {
        // The recording bar replaces the whole row only while the recorder reports running; a
        // non-null recorder that is not running falls back to the normal row. The non-null
        // assertion holds because the safe call just returned true.
        recorder?.running == true -> RecordingBar(recorder!!, viewModel, ::cancelVoice, ::finishVoice)
        else -> Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Box anchors the dropdown menu to the attach button.
            Box {
                AppIconButton(
                    AppIcons.plus,
                    "Attach",
                    {
                        // Without file attachments the button goes straight to the media chooser.
                        if (chat.allowsFiles) {
                            menuOpen = true
                        } else {
                            chooseFile(FileUploader.mediaFilter())?.let { attachImage(it) }
                        }
                    },
                    34.dp,
                    iconSize = 20.dp,
                )
                // Reached only from the attach button when the chat allows files; each item closes
                // the menu before opening the chooser.
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                ) {
                    PkMenuItem(
                        text = viewModel.pickByLanguage("Фото или видео", "Photo or video", "Foto oder Video"),
                        onClick = {
                            menuOpen = false
                            chooseFile(FileUploader.mediaFilter())?.let { attachImage(it) }
                        },
                    )
                    // Documents go through attachFile, so the size limit applies to them, while
                    // the media item above uses attachImage.
                    PkMenuItem(
                        text = viewModel.pickByLanguage(
                            "Файл до 5 МБ",
                            "File up to 5 MB",
                            "Datei bis 5 MB",
                        ),
                        onClick = {
                            menuOpen = false
                            chooseFile(FileUploader.documentFilter())?.let { attachFile(it) }
                        },
                    )
                }
            }

            // Typing is disabled while a send is in progress, and onSubmit is null unless canSend
            // is true. The 36 dp end padding leaves room for the 34 dp sticker button in the
            // trailing slot, and the weight gives the field the row's leftover width.
            AppTextField(
                value = chat.input,
                onValueChange = chat::onInputChanged,
                placeholder = viewModel.pickByLanguage("Написать", "Write", "Schreiben"),
                train = 2,
                modifier = Modifier.weight(1f),
                enabled = !chat.isSending,
                onSubmit = if (chat.canSend) chat::send else null,
                endPadding = 36.dp,
                trailing = {
                    AppIconButton(
                        AppIcons.smile,
                        "Sticker",
                        { pickerOpen = !pickerOpen },
                        34.dp,
                        iconSize = 20.dp,
                        tint = if (pickerOpen) AppColors.warningAmber else AppColors.successGreen,
                    )
                    if (pickerOpen) {
                        // GIFs are offered only when enabled and no message is being edited; the
                        // next flag is likewise off during editing. Inserted text keeps the picker
                        // open, while picking a sticker or GIF closes it before sending.
                        Popup(onDismissRequest = { pickerOpen = false }) {
                            MediaPicker(
                                controller,
                                chat.gifsEnabled && chat.editingMessage == null,
                                chat.editingMessage == null,
                                "chat",
                                { text -> chat.insertText(text) },
                                { sticker ->
                                    pickerOpen = false
                                    chat.sendSticker(sticker)
                                },
                                { gif: Attachment.Gif ->
                                    pickerOpen = false
                                    chat.sendGif(gif)
                                },
                            )
                        }
                    }
                },
            )

            // The trailing action follows a fixed priority: send, or a spinner while sending, when
            // the message can be sent; otherwise a cancel button while editing; otherwise the
            // microphone that starts voice recording.
            if (chat.canSend) {
                if (chat.isSending) {
                    // The spinner takes the send button's place, so no send button is shown while
                    // a send is in progress.
                    CircularProgressIndicator(
                        modifier = Modifier.padding(8.dp).size(18.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    AppIconButton(
                        icon = AppIcons.send,
                        contentDescription = "Send",
                        onClick = chat::send,
                        size = 34.dp,
                        iconSize = 18.dp,
                        tint = Color.White,
                        background = AppColors.warningAmber,
                    )
                }
            } else if (chat.editingMessage != null) {
                AppIconButton(AppIcons.close, "Cancel", chat::cancelEditing, 34.dp, iconSize = 18.dp)
            } else {
                AppIconButton(
                    AppIcons.mic,
                    viewModel.pickByLanguage("Голосовое", "Voice", "Sprachnachricht"),
                    ::startVoice,
                    34.dp,
                    iconSize = 22.dp,
                )
            }
        }
    }
}
