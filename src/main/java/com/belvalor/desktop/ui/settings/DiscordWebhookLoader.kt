/*
 * Fetches the Discord webhook settings from the API and writes them into a Compose state that the
 * settings screen can observe.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.DiscordWebhookSettings
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData

internal class DiscordWebhookLoader(
    private val api: PickleApi,
    private val state: MutableState<DiscordWebhookSettings>,
) {
    suspend operator fun invoke() {
        // runCatching catches any exception from the call or from requireData and does not rethrow
        // it, so on failure the state keeps its previous value.
        runCatching { api.discordWebhook().requireData() }
            .onSuccess { state.value = it }
    }
}
