/*
 * Connects a track choice to the showcase. launchTrack passes a ShowcaseTrackSetter request to
 * launchShowcaseAction, which drives the shared loading and error states and pushes a successful
 * showcase into the profile view model.
 */
package com.belvalor.desktop.profile

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.ProfileViewModel
import com.belvalor.shared.data.network.MusicTrack
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.ProfileShowcase
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TrackShowcaseAction(
  private val api: PickleApi,
  private val track: MusicTrack,
  private val scope: CoroutineScope,
  private val isLoading: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val profileViewModel: ProfileViewModel,
  private val appViewModel: AppViewModel,
) {
    fun launchTrack() {
        launchShowcaseAction(scope, isLoading, error, profileViewModel, appViewModel) {
            ShowcaseTrackSetter(api, track).execute()
        }
    }
}

/** Runs one showcase request: loading while it runs, the new showcase into the profile, or the error. */
internal fun launchShowcaseAction(
  scope: CoroutineScope,
  isLoading: MutableState<Boolean>,
  error: MutableState<String?>,
  profileViewModel: ProfileViewModel,
  appViewModel: AppViewModel,
  request: suspend () -> ProfileShowcase,
) {
    // These are set before the coroutine is launched, so the UI shows loading and drops any old
    // message at once, even if the coroutine runs later.
    isLoading.value = true
    error.value = null
    scope.launch {
        runCatching { request() }
            .onSuccess { profileViewModel.updateShowcase(it) }
            .onFailure { error.value = it.userFacingMessage(appViewModel.language) }
        // This runs after either branch, because runCatching keeps the failure from escaping, so
        // loading is reset on both success and failure.
        isLoading.value = false
    }
}
