/*
 * Saves the Discord webhook's message settings in one request, built from the enabled flag plus
 * the message, title, color, bot name and avatar media id of the given settings.
 */
package com.belvalor.desktop.ui.settings

import com.belvalor.shared.data.network.DiscordWebhookRequest
import com.belvalor.shared.data.network.DiscordWebhookSettings
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData

internal class DiscordWebhookSaver(
    private val api: PickleApi,
    private val enabled: Boolean,
    private val settings: DiscordWebhookSettings,
) {
    suspend operator fun invoke() {
        // This request passes no webhookUrl argument, because DiscordWebhookUrlSaver sends the URL
        // on its own. The enabled flag comes from the constructor rather than from settings.
        api.saveDiscordWebhook(
            DiscordWebhookRequest(
                enabled = enabled,
                message = settings.message,
                title = settings.title,
                color = settings.color,
                botName = settings.botName,
                avatarMediaId = settings.avatarMediaId,
            ),
        ).requireData()
    }
}
