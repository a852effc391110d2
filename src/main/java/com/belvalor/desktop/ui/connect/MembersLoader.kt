/*
 * Acts as a no-argument callback that reloads a community's members. It launches the request in
 * the given scope and returns at once.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityMember
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MembersLoader(
    private val scope: CoroutineScope,
    private val api: PickleApi,
    private val viewModel: CommunityChatViewModel,
    private val state: MutableState<List<CommunityMember>>
) : Function0<Unit> {
    override fun invoke() {
        // Only a successful result replaces the state, and failures, including requireData errors,
        // are discarded.
        scope.launch { runCatching { api.communityMembers(viewModel.communityId).requireData() }.onSuccess { state.value = it } }
    }
}
