/*
 * Fetches the linked Twitch account through the view model's API, returning null whenever the call
 * or requireData throws.
 */
package com.belvalor.desktop.app.stream

import com.belvalor.shared.data.network.TwitchAccount
import com.belvalor.shared.data.network.requireData

internal class TwitchAccountFetch(private val viewModel: StreamViewModel) {
    suspend fun fetchAccount(): TwitchAccount? {
        return runCatching { viewModel.api.twitchStatus().requireData().account }.getOrNull()
    }
}
