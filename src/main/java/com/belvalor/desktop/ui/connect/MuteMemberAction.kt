/*
 * Mutes one community member by sending a caller-chosen integer in a MuteCommunityMemberRequest,
 * with no local handling of errors.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityMember
import com.belvalor.shared.data.network.MuteCommunityMemberRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireSuccess

/** Mutes a member with the given value (PickleApi.muteCommunityMember). */
internal class MuteMemberAction(
    private val api: PickleApi,
    private val communityViewModel: CommunityChatViewModel,
    private val member: CommunityMember,
    private val muteValue: Int,
) : SuspendingCommand {
    override suspend fun runSuspend() {
        // muteValue is forwarded unchanged. UnmuteMemberAction sends 0 through this same request
        // type and endpoint to clear a mute, so the two actions differ only in that number.
        api.muteCommunityMember(communityViewModel.communityId, member.userId, MuteCommunityMemberRequest(muteValue)).requireSuccess()
    }
}
