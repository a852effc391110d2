/*
 * Bans one community member through the API, reading the reason from shared Compose state only
 * when the command runs, and exposes this as a SuspendingCommand for a coroutine caller.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.BanCommunityMemberRequest
import com.belvalor.shared.data.network.CommunityMember
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireSuccess

/** Bans a member (PickleApi.banCommunityMember) with the entered, trimmed reason. */
internal class BanMemberAction(
    private val api: PickleApi,
    private val communityViewModel: CommunityChatViewModel,
    private val member: CommunityMember,
    private val reason: MutableState<String>,
) : SuspendingCommand {
    /**
     * The reason is read from reason.value here, not at construction, so edits made after the
     * action is built are still sent, with surrounding whitespace trimmed.
     */
    override suspend fun runSuspend() {
        // Nothing is caught here, so anything the call or requireSuccess throws reaches whoever
        // invoked runSuspend.
        api.banCommunityMember(
            communityViewModel.communityId,
            member.userId,
            BanCommunityMemberRequest(reason.value.trim()),
        ).requireSuccess()
    }
}
