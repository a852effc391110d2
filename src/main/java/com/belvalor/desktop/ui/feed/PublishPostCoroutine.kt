/*
 * Sends the composer's text, files, optional poll and GIFs as a new feed post. On success it
 * clears the composer state and shows a toast in the current language; on failure it stores a
 * message for the user in the error state. The sending flag is cleared afterwards in either case.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.Attachment.Gif
import com.belvalor.shared.data.network.userFacingMessage
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class PublishPostCoroutine(
    private val controller: AppController,
    private val tags: List<String>,
    private val text: MutableState<String>,
    private val files: MutableState<List<File>>,
    private val caption: MutableState<String>,
    private val captionVisible: MutableState<Boolean>,
    private val attachments: MutableState<List<Gif>>,
    private val viewModel: AppViewModel,
    private val tagsState: MutableState<List<String>>,
    private val errorState: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
) {
    suspend fun publish(scope: CoroutineScope) {
        // runCatching turns an exception from createPost into the failure branch instead of
        // letting it leave publish.
        runCatching {
            controller.postFeed.createPost(
                content = text.value.trim(),
                files = files.value,
                pollQuestion = caption.value.trim().takeIf { captionVisible.value },
                pollOptions = tags,
                gifUrls = attachments.value.map { it.mediaId },
            )
        }.onSuccess {
            text.value = ""
            files.value = emptyList()
            attachments.value = emptyList()
            captionVisible.value = false
            caption.value = ""
            tagsState.value = listOf("", "")
            controller.showToast(viewModel.pickByLanguage("Пост опубликован", "Post published", "Beitrag veröffentlicht"))
        }.onFailure { e ->
            errorState.value = e.userFacingMessage(viewModel.language)
        }
        // Runs after both outcomes, so a failed send also leaves the sending flag cleared.
        sendingState.value = false
    }
}
