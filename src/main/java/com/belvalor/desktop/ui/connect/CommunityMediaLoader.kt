/*
 * Fetches one page of media for the community chat view model's communityId.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.ChatMediaPage
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData

class CommunityMediaLoader(
    private val api: PickleApi,
    private val viewModel: CommunityChatViewModel
) {
    suspend fun fetchMedia(cursor: String?, limit: Long?): ChatMediaPage {
        // A null cursor is sent as an empty string, and errors from requireData reach the caller.
        return api.communityMedia(viewModel.communityId, cursor.orEmpty(), limit).requireData()
    }
}
