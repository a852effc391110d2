/*
 * Asks the API to delete the saved Discord webhook and passes the response to requireData; invoke
 * returns nothing.
 */
package com.belvalor.desktop.ui.settings

import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData

internal class DiscordWebhookDeleter(
    private val api: PickleApi,
) {
    suspend operator fun invoke() {
        api.deleteDiscordWebhook().requireData()
    }
}
