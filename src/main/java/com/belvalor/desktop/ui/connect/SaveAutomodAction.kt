/*
 * Sends the given automod settings for the current community. On success, the value returned by
 * the server goes into both the editing state and the saved state, and a localized "saved" toast
 * appears. Any exception from the call or from requireData is shown as a localized toast instead.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityAutomod
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

internal class SaveAutomodAction(
    private val api: PickleApi,
    private val communityChat: CommunityChatViewModel,
    private val automod: CommunityAutomod,
    private val controller: AppController,
    private val appViewModel: AppViewModel,
    private val automodState: MutableState<CommunityAutomod?>,
    private val savedAutomodState: MutableState<CommunityAutomod?>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        runCatching { api.setCommunityAutomod(communityChat.communityId, automod).requireData() }
            .onSuccess { saved ->
                automodState.value = saved
                // After success both states hold the same returned object, which is the server's
                // version rather than the one that was sent.
                savedAutomodState.value = saved
                // pickByLanguage gets one text per language, in the same Russian, English, German
                // order as the strings shown.
                controller.showToast(appViewModel.pickByLanguage("Сохранено", "Saved", "Gespeichert"))
            }
            .onFailure { e ->
                controller.showToast(e.userFacingMessage(appViewModel.language))
            }
    }

}
