/*
 * Fetches the linked YouTube account through the view model's API, returning null whenever the
 * call or requireData throws.
 */
package com.belvalor.desktop.app.stream

import com.belvalor.shared.data.network.YouTubeAccount
import com.belvalor.shared.data.network.requireData

internal class YouTubeAccountFetch(private val viewModel: StreamViewModel) {
    suspend fun fetchAccount(): YouTubeAccount? {
        return runCatching { viewModel.api.youtubeStatus().requireData().account }.getOrNull()
    }
}
