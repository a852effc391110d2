/*
 * Creates a world alert from the user's chosen category, alert type and world type, then merges
 * the returned alert into the shown list, or writes a localized message to error on failure.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.CreateWorldAlertRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.WorldAlertDto
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

/**
 * Holds only state handles, so each invoke reads the selections current at call time.
 */
private class CreateWorldAlertCoroutine(
    private val api: PickleApi,
    private val alertCategory: MutableState<String?>,
    private val alertType: MutableState<String?>,
    private val worldType: MutableState<String?>,
    private val alerts: MutableState<List<WorldAlertDto>?>,
    private val app: AppViewModel,
    private val error: MutableState<String>,
) {
    /**
     * Null selections are sent as empty strings via orEmpty instead of being rejected here.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        scope.run {
            // Anything thrown by the request or requireData lands in onFailure, so invoke does not
            // throw. On success with list [a, b] and a returned b2 sharing b's id, the result is
            // [a, b2], so the entry ends up last rather than duplicated.
            runCatching {
                // The kind is always "criteria"; only the category, alert type (the version) and
                // world type come from the user.
                api.createWorldAlert(
                    CreateWorldAlertRequest(
                        kind = "criteria",
                        version = alertType.value.orEmpty(),
                        theme = alertCategory.value.orEmpty(),
                        worldType = worldType.value.orEmpty(),
                    ),
                ).requireData()
            }.onSuccess { alert ->
                // Replace any alert with the same id, then append the new one.
                alerts.value = alerts.value.orEmpty().filterNot { it.id == alert.id } + alert
            }.onFailure { throwable ->
                error.value = throwable.userFacingMessage(app.language)
            }
        }
    }
}
