/*
 * Turns a tap on an avatar frame, or on the default choice, into a call to saveAvatar, which
 * equips or unequips the frame on the server in a coroutine launched on the given scope. On
 * success the server's equipped id goes into avatarState, messageState is cleared and the
 * controller's user is updated; on failure messageState gets a localized error.
 */
package com.belvalor.desktop.profile

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.AvatarFrameDto
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything a save needs so it can be handed around as a plain no-argument callback.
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
    fun applyAvatar() {
        // useDefault takes priority: when it is true, avatar.id is ignored and null selects the
        // unequip request.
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

/** Wears the avatar frame [value], or the default for null; the worn frame goes into the signed-in user. Returns the save's job. */
internal fun saveAvatar(
    scope: CoroutineScope,
    messageState: MutableState<String>,
    api: PickleApi,
    appController: AppController?,
    avatarState: MutableState<String>,
    viewModel: AppViewModel,
    value: String?,
) = scope.launch {
    runCatching { if (value == null) api.unequipAvatarFrame().requireData() else api.equipAvatarFrame(value).requireData() }
        .onSuccess { result ->
            avatarState.value = result.equippedFrameId
            messageState.value = ""
            // Skipped when appController is null; otherwise only avatarFrameId changes in the
            // copied user.
            appController?.let { it.onProfileLoaded(it.user.copy(avatarFrameId = result.equippedFrameId)) }
        }
        .onFailure { messageState.value = it.userFacingMessage(viewModel.language) }
}
