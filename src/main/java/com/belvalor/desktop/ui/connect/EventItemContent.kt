/*
 * Renders one community event card inside a lazy list and wires its going and delete actions to
 * network calls. The constructor captures the event list plus the shared mutable states for
 * upcoming, past, expanded and loading; a successful delete hands all of these to
 * loadCommunityEvents for a full reload. renderItem builds a remembered SetEventGoingLauncher and
 * a delete callback for each event, then passes both to EventCard.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityEvent
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.launch

class EventItemContent(
    private val items: List<CommunityEvent>,
    private val appController: AppController,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: PickleApi,
    private val viewModel: CommunityChatViewModel,
    private val appViewModel: AppViewModel,
    private val expanded: MutableState<Boolean>,
    private val upcoming: MutableState<List<CommunityEvent>>,
    private val past: MutableState<List<CommunityEvent>>,
    private val loading: MutableState<Boolean>
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val event = items[index]
        // Reading expanded here recomposes the item whenever that state changes.
        val open = expanded.value
        // Rebuilt only when one of the keys, including the event, changes.
        val setGoing = remember(this.scope, api, viewModel, event, appController, appViewModel) {
            SetEventGoingLauncher(
                this.scope, api, viewModel, event, upcoming, appController, appViewModel
            )
        }
        // Deletes the event, reloads the lists on success and reports failures to the user.
        val onDelete: () -> Unit = remember(this.scope, api, viewModel, event, appController, appViewModel) {
            {
                this.scope.launch {
                    runCatching { api.deleteCommunityEvent(viewModel.communityId, event.id).requireSuccess() }
                        .onSuccess { loadCommunityEvents(api, viewModel, upcoming, past, expanded, appController, appViewModel, loading) }
                        .onFailure { error -> appController.showToast(error.userFacingMessage(appViewModel.language)) }
                }
                // Yields Unit so the launched Job is dropped from the callback's result.
                Unit
            }
        }
        EventCard(event, appController, open, false, setGoing, onDelete)
    }
}
