/*
 * A suspend function object that sends the chosen avatar and cover to the auth repository, each
 * only when it differs from the current profile, and stores each returned profile in userState. If
 * the whole sequence succeeds, the result goes to app.checkFrozen. Any thrown error becomes a
 * localized message in errorState. loadingState is cleared afterward in either case.
 */
package com.belvalor.desktop.ui.auth

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.UserProfile
import kotlinx.coroutines.CoroutineScope

internal class ProfileSyncLambda(
    val app: AppViewModel,
    val avatarInput: MutableState<String>,
    val userState: MutableState<UserProfile>,
    val coverInput: MutableState<String>,
    val errorState: MutableState<String>,
    val loadingState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            if (avatarInput.value != userState.value.avatarId) {
                val updated = app.authRepository.setAvatar(avatarInput.value)
                userState.value = updated
            }
            // This check reads userState after the avatar call, so it compares against the profile
            // that call returned.
            if (coverInput.value != userState.value.coverId) {
                val updated = app.authRepository.setCover(coverInput.value)
                userState.value = updated
            }
        }.onSuccess {
            app.checkFrozen(userState.value)
        }.onFailure { error ->
            errorState.value = error.userFacingMessage(app.language)
        }
        loadingState.value = false
    }
}
