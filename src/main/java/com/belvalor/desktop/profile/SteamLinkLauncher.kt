/*
 * Fetches a Steam authorization URL from the API and opens it with the platform URI handler. If
 * the fetch or requireData fails, a message in the app's current language goes into the shared
 * error state.
 */
package com.belvalor.desktop.profile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

internal class SteamLinkLauncher(
  private val api: PickleApi,
  private val uriHandler: UriHandler,
  private val appViewModel: AppViewModel,
  private val error: MutableState<String>,
) {
  suspend fun execute(scope: CoroutineScope) {
    // Both steps are wrapped in runCatching, so execute does not rethrow their errors. The error
    // state is written only on failure and is not cleared on success.
    runCatching { api.steamAuthUrl().requireData().url }
      // A failure while opening the browser is ignored.
      .onSuccess { url -> runCatching { uriHandler.openUri(url) } }
      .onFailure { error.value = it.userFacingMessage(appViewModel.language) }
  }
}
