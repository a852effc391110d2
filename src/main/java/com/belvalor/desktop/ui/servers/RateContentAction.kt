/*
 * Sends a rating for one content item. On success, the updated item from the server goes into the
 * shared state and is passed to onRated. On any failure, a toast shows the error in the current
 * language.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.ContentItemDto
import com.belvalor.shared.data.network.ContentRatingRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage

internal class RateContentAction(
    private val state: MutableState<ContentItemDto>,
    private val dto: ContentItemDto,
    private val api: PickleApi,
    private val onRated: (ContentItemDto) -> Unit,
    private val controller: AppController,
    private val appViewModel: AppViewModel,
    private val rating: Int,
) {
    suspend operator fun invoke() {
        // The rating is sent as given; nothing here checks its range.
        runCatching { api.rateContent(dto.id, ContentRatingRequest(rating)).requireData() }
            .onSuccess { updated ->
                state.value = updated
                onRated(updated)
            }
            .onFailure { controller.showToast(it.userFacingMessage(appViewModel.language)) }
    }
}
