/*
 * Deletes one world alert through the API and, only if the call returns without throwing, removes
 * that alert from the shared list state. runCatching catches any exception, and the list then
 * stays as it was.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.WorldAlertDto
import kotlinx.coroutines.CoroutineScope

class WorldAlertDeleter(
    private val api: PickleApi,
    private val dto: WorldAlertDto,
    private val alerts: MutableState<List<WorldAlertDto>>
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        val result = runCatching {
            api.deleteWorldAlert(dto.id)
        }
        result.onSuccess {
            val list = alerts.value
            // Matching by id removes every entry with this id. It also builds a new list, so the
            // assignment below counts as a state change.
            val remaining = (list ?: emptyList()).filter { it.id != dto.id }
            alerts.value = remaining
        }
    }
}
