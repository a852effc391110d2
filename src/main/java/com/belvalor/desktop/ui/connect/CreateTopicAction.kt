/*
 * Posts a new community topic built from the trimmed text field. Once the call and requireData
 * both finish without throwing, it clears the field, sets the submitting flag to false and reloads
 * the community's topics. Any exception from the call or from requireData is caught by runCatching
 * and shown as a toast in the app's current language.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityTopicRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

internal class CreateTopicAction(
    private val api: PickleApi,
    private val communityChat: CommunityChatViewModel,
    private val text: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val controller: AppController,
    private val appViewModel: AppViewModel,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Both steps run inside runCatching, so a thrown error never leaves this method.
        runCatching {
            val l = communityChat.communityId
            val request = CommunityTopicRequest(
                text.value.trim(),
                "",
                "",
                submitting.value,
                0
            )
            (api.createCommunityTopic(l, request)).requireData()
        }.onSuccess {
            // The text is cleared only on success, so after a failure the typed text stays in
            // place for another attempt.
            text.value = ""
            submitting.value = false
            communityChat.loadTopics()
        }.onFailure { e ->
            controller.showToast(e.userFacingMessage(appViewModel.language))
        }
    }

}
