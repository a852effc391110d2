/*
 * Sends a join request for one community through requestCommunityJoin and passes the community
 * returned by requireData to onJoined. Any failure becomes a toast in the app's current language.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.Community
import com.belvalor.shared.data.network.PickleApi
import kotlinx.coroutines.CoroutineScope

class RequestCommunityJoinAction(
    private val onJoined: (Community) -> Unit,
    private val api: PickleApi,
    private val community: Community,
    private val controller: AppController,
    private val appViewModel: AppViewModel
) {
    suspend fun execute(scope: CoroutineScope) {
        // runCatching captures exceptions from both the request and requireData, so a failed
        // request never reaches onJoined.
        val result = runCatching {
            api.requestCommunityJoin(community.id).requireData()
        }
        val onSuccess = { updatedCommunity: Community ->
            onJoined(updatedCommunity)
        }
        // onSuccess hands back the same Result, so the failure branch below runs only when
        // onJoined was skipped.
        val joinedResult: Result<Community> = result.onSuccess(onSuccess)
        val onError = { error: Throwable ->
            controller.showToast(error.userFacingMessage(appViewModel.language))
        }
        joinedResult.onFailure(onError)
    }
}
