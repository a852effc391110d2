/*
 * Imports a chosen GIF through the API and hands the resulting attachment to the caller. The class
 * is also a no-argument function, so invoking it runs launchGifImport. A shared loading flag
 * blocks overlapping requests and is cleared once the success or failure branch has run. Failures
 * show a toast in the app language instead of propagating.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.Attachment
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.shared.data.network.GifImportRequest
import com.belvalor.shared.data.network.GifItem
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GifImportLauncher(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val api: PickleApi,
    private val item: GifItem,
    private val sourceId: String,
    private val query: String,
    private val onImported: (Attachment.Gif) -> Unit,
    private val appController: AppController,
    private val appVm: AppViewModel
) : () -> Unit {
    fun launchGifImport() {
        // Setting the flag before launching means a second click that arrives before the coroutine
        // starts is also ignored.
        if (loading.value) return
        loading.value = true
        scope.launch {
            runCatching {
                // requireData turns a response without data into an exception, which routes it to
                // the toast branch.
                api.importGif(
                    GifImportRequest(
                        slug = item.slug,
                        purpose = sourceId,
                        query = query.trim(),
                        id = item.id
                    )
                ).requireData()
            }.onSuccess { response ->
                onImported(Attachment.Gif(response.mediaId, MediaUrlResolver.resolveMediaUrl(response.uri), response.width, response.height))
            }.onFailure { error -> appController.showToast(error.userFacingMessage(appVm.language)) }
            // Clearing the flag here, after both branches, makes the trigger usable again whether
            // the import succeeded or failed.
            loading.value = false
        }
    }

    override fun invoke() { launchGifImport() }
}
