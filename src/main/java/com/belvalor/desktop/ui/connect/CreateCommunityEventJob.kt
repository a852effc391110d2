/*
 * Sends one create-event request for the community held by the chat view model. The request is
 * built from the trimmed title and description, the given start time and an optional place. On
 * success it calls onCreated and then onDone. If anything throws, it stores a localized message in
 * errorState and calls neither callback.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityEventRequest
import com.belvalor.shared.data.network.CommunityPlace
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

class CreateCommunityEventJob(
    private val appViewModel: AppViewModel,
    private val viewModel: CommunityChatViewModel,
    private val eventTime: String,
    private val titleState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val locationState: MutableState<String>,
    private val onCreated: () -> Unit,
    private val onDone: () -> Unit,
    private val errorState: MutableState<String?>,
) {
    suspend fun invokeWithScope(scope: CoroutineScope) {
        runCatching {
            // Any exception thrown while building or sending the request, including one from
            // requireData, is caught by runCatching and handled in onFailure.
            appViewModel.apiClient.api.createCommunityEvent(
                viewModel.communityId,
                CommunityEventRequest(
                    title = titleState.value.trim(),
                    description = descriptionState.value.trim(),
                    startsAt = eventTime,
                    place = if (locationState.value.isBlank()) {
                        // A blank location, such as only spaces, sends a place built from its
                        // default arguments.
                        CommunityPlace()
                    } else {
                        // A non-blank location is trimmed and sent as both title and value, so "
                        // Hall " becomes "Hall" in each.
                        CommunityPlace("server", title = locationState.value.trim(), value = locationState.value.trim())
                    },
                ),
            ).requireData()
        }.onSuccess {
            // onCreated always runs before onDone, and an exception from either one escapes this
            // method uncaught.
            onCreated()
            onDone()
        }.onFailure { e ->
            errorState.value = e.userFacingMessage(appViewModel.language)
        }
    }
}
