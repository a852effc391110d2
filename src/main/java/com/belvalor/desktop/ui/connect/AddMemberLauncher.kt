/*
 * Starts the add-member request in a new coroutine on the given scope, so a non-suspending UI
 * callback can trigger it; each call launches its own request.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.domain.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddMemberLauncher(
    private val scope: CoroutineScope,
    private val app: AppViewModel,
    private val community: CommunityChatViewModel,
    private val profile: UserProfile,
    private val state: MutableState<Set<String>>,
    private val appController: AppController,
) {
    fun launchAddMember() {
        scope.launch {
            // A fresh action is built for every launch and receives the launched coroutine's own
            // scope.
            AddCommunityMemberAction(app, community, profile, state, appController).runSuspend(this)
        }
    }
}
