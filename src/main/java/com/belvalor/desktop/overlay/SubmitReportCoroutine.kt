/*
 * Files a report against a world player's account with a fixed reason and a comment naming the
 * world. It then shows a toast, with text picked by the app's language, saying whether the report
 * was sent.
 */
package com.belvalor.desktop.overlay

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.MinecraftWorldPlayerDto
import com.belvalor.shared.domain.model.ReportRequest
import kotlinx.coroutines.CoroutineScope

internal class SubmitReportCoroutine(
    private val appController: AppController,
    private val appViewModel: AppViewModel,
    private val dto: MinecraftWorldPlayerDto,
    private val worldName: String,
) {
    suspend fun CoroutineScope.invokeWithScope() {
        // True only when the call returns and its response is successful; a thrown exception or an
        // unsuccessful response both give false.
        val success = runCatching {
            val api = appController.container.apiClient.api
            api.submitReport(
                ReportRequest(
                    targetType = "account",
                    targetId = dto.userId,
                    reasons = listOf("dislike"),
                    comment = "В мире «$worldName»",
                ),
            ).isSuccessful
        }.getOrDefault(false)
        // The toast is shown after the request ends, for both outcomes.
        appController.showToast(
            if (success) {
                appViewModel.pickByLanguage("Жалоба отправлена", "Report sent", "Meldung gesendet")
            } else {
                appViewModel.pickByLanguage("Не получилось отправить жалобу", "Could not send the report", "Meldung fehlgeschlagen")
            },
        )
    }
}
