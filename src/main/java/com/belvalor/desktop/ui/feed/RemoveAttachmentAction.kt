package com.belvalor.desktop.ui.feed

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.chat.Attachment.GifAttachment

internal class RemoveAttachmentAction(
    private val attachment: GifAttachment,
    private val state: MutableState<List<GifAttachment>>,
) : () -> Unit {
    override fun invoke() {
        // Removes the first equal attachment and assigns a new list so observers recompose.
        state.value = state.value - attachment
    }
}
