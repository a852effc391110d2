/*
 * Lays out the live-stream chat input for an overlay: a text field that takes the spare width and
 * a send button, both on the caller's background colour. The component holds no state of its own;
 * it reads draft, sending and cooldown state from the stream model. Edits go back through
 * updateChatDraft, and both submitting from the field and clicking the button call sendChat.
 */
package com.belvalor.desktop.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.stream.LiveStreamViewModel
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppTextField

/** Поле ввода чата эфира в оверлее: черновик и отправка идут через модель эфира. */
@Composable
fun OverlayChatInput(stream: LiveStreamViewModel, main: AppController, background: Color) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(background)
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Only isSending disables the field. The blank-draft and cooldown checks are made by the
        // button alone.
        AppTextField(
            value = stream.chatDraft,
            onValueChange = stream::updateChatDraft,
            modifier = Modifier.weight(1f),
            placeholder = main.container.pickByLanguage(ru = "Сообщение", en = "Message", de = "Nachricht"),
            enabled = !stream.isSending,
            onSubmit = stream::sendChat,
        )
        // The button is enabled only when the draft has non-whitespace text, nothing is sending
        // and chatCooldownRemaining is exactly 0. A draft of only spaces, or a cooldown of 3,
        // keeps it disabled.
        AppIconButton(
            icon = AppIcons.send,
            contentDescription = main.container.pickByLanguage(ru = "Отправить", en = "Send", de = "Senden"),
            onClick = stream::sendChat,
            enabled = stream.chatDraft.isNotBlank() && !stream.isSending && stream.chatCooldownRemaining == 0,
        )
    }
}
