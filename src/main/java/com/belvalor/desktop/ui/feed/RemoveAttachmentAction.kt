/*
 * Action that drops one GIF from a state-held list by assigning a new list without its first equal
 * element.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.chat.Attachment.Gif

internal class RemoveAttachmentAction(
    private val attachment: Gif,
    private val state: MutableState<List<Gif>>,
) : () -> Unit {
    override fun invoke() {
        state.value = state.value - attachment
    }
}
