/*
 * Saves only the Discord webhook URL held in a Compose text state, sending it as the single field
 * of a webhook request.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.DiscordWebhookRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData

internal class DiscordWebhookUrlSaver(
    private val api: PickleApi,
    private val state: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Leading and trailing whitespace is trimmed before sending, so a pasted URL with a stray
        // space or newline goes out without it. The state itself is not changed.
        api.saveDiscordWebhook(
            DiscordWebhookRequest(
                webhookUrl = state.value.trim(),
            ),
        ).requireData()
    }
}
