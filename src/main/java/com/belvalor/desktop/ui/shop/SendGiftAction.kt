/*
 * Sends one gift directly to a user through the API. On success it refreshes the wallet, shows a
 * localized toast and calls onDone. On failure it puts a localized message into error.
 */
package com.belvalor.desktop.ui.shop

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.SendDirectGiftRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.StreamGiftItem
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

@Suppress("ParameterName")
internal class SendGiftAction(
    private val api: PickleApi,
    private val userId: String,
    private val item: StreamGiftItem,
    private val displayName: String,
    private val note: MutableState<String>,
    private val anonymous: MutableState<Boolean>,
    private val appController: AppController,
    private val viewModel: AppViewModel,
    private val onDone: () -> Unit,
    private val error: MutableState<String?>,
    private val sending: MutableState<Boolean>,
) {
    suspend fun runWithScope(scope: CoroutineScope) {
        // Any exception from the call or from requireData is caught here and routed to onFailure,
        // so the method itself does not throw.
        runCatching {
            // A new random clientId is made on each run, and the note is sent trimmed.
            api.sendDirectGift(
                userId,
                SendDirectGiftRequest(
                    code = item.code,
                    text = note.value.trim(),
                    anonymous = anonymous.value,
                    clientId = UUID.randomUUID().toString(),
                ),
            ).requireData()
        }.onSuccess {
            appController.refreshWallet()
            appController.showToast(
                viewModel.pickByLanguage(
                    ru = "Подарок отправлен",
                    en = "Gift sent",
                    de = "Geschenk gesendet",
                ),
            )
            onDone()
        }.onFailure {
            error.value = it.userFacingMessage(viewModel.language)
        }
        // Runs after either outcome, so the sending flag is cleared whether the gift went through
        // or not.
        sending.value = false
    }
}
