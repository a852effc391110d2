/*
 * Renders one community member row in a lazy list and gives each row a reload callback. The
 * callback is a MembersLoader bound to the renderer's own coroutine scope, so a reload runs
 * outside composition and writes the fetched members into the state the renderer was given.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityMember
import com.belvalor.shared.data.network.PickleApi
import kotlinx.coroutines.CoroutineScope

class LazyMemberItemRenderer(
    private val members: List<CommunityMember>,
    private val viewModel: CommunityChatViewModel,
    private val appController: AppController,
    private val scope: CoroutineScope,
    private val api: PickleApi,
    private val state: MutableState<List<CommunityMember>>
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // The index must lie within members, or the lookup throws.
        val member = members[index]
        // The reload callback is kept across recompositions until scope, api or view model change
        val loadMembers = remember(this.scope, api, viewModel) {
            MembersLoader(this.scope, api, viewModel, state)
        }
        ActionState.memberItem(
            member = member,
            viewModel = viewModel,
            appController = appController,
            loadMembers = loadMembers
        )
    }
}
