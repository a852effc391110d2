/*
 * Has the server send a test message to the Discord webhook, then shows a confirmation toast in
 * the app's current language.
 */
package com.belvalor.desktop.ui.settings

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData

internal class DiscordWebhookTester(
    private val api: PickleApi,
    private val controller: AppController,
    private val viewModel: AppViewModel,
) {
    suspend operator fun invoke() {
        api.testDiscordWebhook().requireData()
        // The toast runs only after requireData returns normally, so an exception from the test
        // call skips it. pickByLanguage picks the Russian, English or German text.
        controller.showToast(viewModel.pickByLanguage(
            ru = "Проверочное сообщение отправлено",
            en = "Test message sent",
            de = "Testnachricht gesendet",
        ))
    }
}
