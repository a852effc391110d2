/*
 * Removes one member from the community held by the view model, as a SuspendingCommand with no
 * state of its own.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityMember
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireSuccess

/** Removes a member from the community (PickleApi.kickCommunityMember). */
internal class KickMemberAction(
    private val api: PickleApi,
    private val communityViewModel: CommunityChatViewModel,
    private val member: CommunityMember,
) : SuspendingCommand {
    override suspend fun runSuspend() {
        // The community id comes from the view model at run time, and a failure thrown by the call
        // or requireSuccess propagates to the caller.
        api.kickCommunityMember(communityViewModel.communityId, member.userId).requireSuccess()
    }
}
