/*
 * Promotes a community member to admin or demotes one to member through a single role-setting
 * request.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityMember
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.SetCommunityRoleRequest
import com.belvalor.shared.data.network.requireData

/** Sets a member admin/member role (PickleApi.setCommunityRole). */
internal class SetMemberRoleAction(
    private val api: PickleApi,
    private val communityViewModel: CommunityChatViewModel,
    private val member: CommunityMember,
    private val toMember: Boolean,
) : SuspendingCommand {
    override suspend fun runSuspend() {
        // When toMember is true the role string "member" is sent, and when it is false "admin" is
        // sent. The response goes through requireData rather than requireSuccess, and its value is
        // discarded.
        api.setCommunityRole(
            communityViewModel.communityId,
            member.userId,
            SetCommunityRoleRequest(if (toMember) "member" else "admin"),
        ).requireData()
    }
}
