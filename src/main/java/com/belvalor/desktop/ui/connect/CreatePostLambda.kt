/*
 * Uploads each selected file, creates a community post from the trimmed draft text and the
 * resulting media ids, and on success clears the draft and reloads recent channel posts. Uploads,
 * the post request and requireData all run inside one runCatching, so a failure at any of these
 * steps becomes a single error shown as a toast in the app's language. flag6 is set to false at
 * the end whether the attempt succeeded or failed.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.net.FileUploader
import com.belvalor.shared.data.network.CreatePostRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope
import java.io.File

class CreatePostLambda(
    private val api: PickleApi,
    private val viewModel: CommunityChatViewModel,
    private val filesState: MutableState<List<File>>,
    private val textState: MutableState<String>,
    private val controller: AppController,
    private val reportIds: MutableState<List<Long>>,
    private val flag3: MutableState<Boolean>,
    private val flag4: MutableState<Boolean>,
    private val appModel: AppViewModel,
    private val flag5: MutableState<Boolean>,
    private val flag6: MutableState<Boolean>,
) {
    suspend fun runSuspending(scope: CoroutineScope) {
        val result = runCatching {
            val uploader = FileUploader(api)
            val urls = run {
                val destination = ArrayList<String>()
                // Files upload one at a time in list order, so the first failed upload stops the
                // loop and no post request is sent.
                for (item in filesState.value) {
                    val url = uploader.uploadImage(item, "post")
                    destination.add(url)
                }
                destination
            }
            // With one file, mediaId is its url and mediaIds is null; with three files, mediaId is
            // the first url and mediaIds holds all three; with none, both are null.
            api.createPost(
                CreatePostRequest(
                    text = textState.value.trim(),
                    mediaId = urls.firstOrNull(),
                    mediaIds = urls.takeIf { it.size > 1 },
                    communityId = viewModel.communityId
                )
            ).requireData()
        }
        if (result.isSuccess) {
            val post = result.getOrThrow()
            // The draft is cleared only on success, so text and files stay in place after a
            // failure.
            textState.value = ""
            filesState.value = emptyList()
            loadRecentChannelPosts(api, viewModel, controller, reportIds, flag3, flag4, appModel, flag5, null)
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            controller.showToast(error.userFacingMessage(appModel.language))
        }
        // This runs after both the success and the failure branches.
        flag6.value = false
    }
}
