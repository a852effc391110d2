/*
 * Packages the API, view models, controller and four shared states so events can be reloaded from
 * a suspend call.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityEvent
import com.belvalor.shared.data.network.PickleApi
import kotlinx.coroutines.CoroutineScope

/**
 * Private, so only code in this file can construct it.
 */
private class ReloadEventsCoroutine(
    private val api: PickleApi,
    private val viewModel: CommunityChatViewModel,
    private val upcoming: MutableState<List<CommunityEvent>>,
    private val past: MutableState<List<CommunityEvent>>,
    private val expanded: MutableState<Boolean>,
    private val appController: AppController,
    private val appViewModel: AppViewModel,
    private val loading: MutableState<Boolean>
) {
    /**
     * Suspends until loadCommunityEvents finishes, passing every captured field in the order that
     * function takes them.
     */
    suspend fun invoke(scope: CoroutineScope) {
        loadCommunityEvents(api, viewModel, upcoming, past, expanded, appController, appViewModel, loading)
    }
}
