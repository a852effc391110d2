/*
 * Starts Kick sign-in by getting an authorization URL from the API and opening it with the
 * platform URI handler.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.ui.platform.UriHandler
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData

internal class KickAuthLauncher(
    private val handler: UriHandler,
    private val api: PickleApi,
) {
    suspend operator fun invoke() {
        handler.openUri(api.kickAuthUrl().requireData().url)
    }
}
