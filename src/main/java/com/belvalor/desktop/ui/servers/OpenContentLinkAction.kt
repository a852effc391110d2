/*
 * Opens a content item's link and then reloads the item. It first asks the API for a click URL,
 * then opens that URL with the UI's URI handler. Last, it fetches the item again, writes it into
 * the shared state and passes it to onUpdated. Each of the three steps catches its own failure, so
 * the later steps still run.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.ContentItemDto
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData

internal class OpenContentLinkAction(
    private val state: MutableState<ContentItemDto>,
    private val dto: ContentItemDto,
    private val api: PickleApi,
    private val uriHandler: UriHandler,
    private val controller: AppController,
    private val appViewModel: AppViewModel,
    private val onUpdated: (ContentItemDto) -> Unit,
) {
    suspend operator fun invoke() {
        // Falls back to the item's own URL when the click request fails or returns a blank one.
        val openedUrl = runCatching {
            api.clickContent(dto.id).requireData().url
        }.getOrNull().orEmpty().ifBlank { dto.url }

        // A failed open shows a toast in the current language, and the reload below still runs.
        runCatching { uriHandler.openUri(openedUrl) }
            .onFailure {
                controller.showToast(
                    appViewModel.pickByLanguage(
                        en = "Could not open the link",
                        ru = "Не удалось открыть ссылку",
                        de = "Link konnte nicht geöffnet werden",
                    ),
                )
            }

        // A failed reload is dropped without a message; state and onUpdated change only on
        // success.
        runCatching { api.contentItem(dto.id).requireData() }
            .onSuccess { updated ->
                state.value = updated
                onUpdated(updated)
            }
    }
}
