/*
 * Joins one community through the API and passes the community returned by requireData to the
 * onJoined callback. On any failure it shows a toast, worded in the app's current language,
 * instead.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.Community
import com.belvalor.shared.data.network.PickleApi
import kotlinx.coroutines.CoroutineScope

class JoinCommunityAction(
    private val onJoined: (Community) -> Unit,
    private val api: PickleApi,
    private val community: Community,
    private val controller: AppController,
    private val appViewModel: AppViewModel
) {
    suspend fun execute(coroutineScope: CoroutineScope) {
        // Exceptions from the API call or from requireData are captured in the Result, so execute
        // does not rethrow them.
        val result = runCatching {
            api.joinCommunity(community.id).requireData()
        }
        val onSuccess = { updatedCommunity: Community ->
            onJoined(updatedCommunity)
        }
        // onSuccess returns the same Result, so the failure handler below chains on it. Only one
        // of onJoined and the toast runs.
        val mappedResult = result.onSuccess(onSuccess)
        val onError = { error: Throwable ->
            controller.showToast(error.userFacingMessage(appViewModel.language))
        }
        mappedResult.onFailure(onError)
    }
}
