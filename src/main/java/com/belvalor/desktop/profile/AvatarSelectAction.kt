package com.belvalor.desktop.profile

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.AvatarFrameDto
import com.belvalor.shared.data.network.PickleApi
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for one avatar choice; useDefault sends null in place of the avatar id.
 */
class AvatarSelectAction(
    private val useDefault: Boolean,
    private val avatar: AvatarFrameDto,
    private val scope: CoroutineScope,
    private val messageState: MutableState<String>,
    private val api: PickleApi,
    private val appController: AppController?,
    private val avatarState: MutableState<String>,
    private val viewModel: AppViewModel,
) : () -> Unit {
    /**
     * Passes the avatar id, or null for the default, to saveAvatar along with the shared scope and
     * states.
     */
    fun applyAvatar() {
        saveAvatar(
            scope = scope,
            messageState = messageState,
            api = api,
            appController = appController,
            avatarState = avatarState,
            viewModel = viewModel,
            value = if (useDefault) null else avatar.id,
        )
    }

    override fun invoke() = applyAvatar()
}
