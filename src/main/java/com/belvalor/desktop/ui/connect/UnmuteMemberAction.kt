/*
 * Clears one community member's mute by reusing the mute endpoint with a fixed value.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityMember
import com.belvalor.shared.data.network.MuteCommunityMemberRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireSuccess

/** Clears a member's mute (PickleApi.muteCommunityMember with 0). */
internal class UnmuteMemberAction(
    private val api: PickleApi,
    private val communityViewModel: CommunityChatViewModel,
    private val member: CommunityMember,
) : SuspendingCommand {
    override suspend fun runSuspend() {
        // The same call MuteMemberAction makes, but with 0 in place of its muteValue. Errors are
        // not caught here.
        api.muteCommunityMember(communityViewModel.communityId, member.userId, MuteCommunityMemberRequest(0)).requireSuccess()
    }
}
