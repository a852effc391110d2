/*
 * Sends the edited birth date and country code, along with the app's current language code, as a
 * personal-data update. On success, the returned profile goes to the controller and then onDone
 * runs. On failure, a message in the app language is written to errorState.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.PersonalDataRequest
import com.belvalor.shared.domain.model.withSafeCollections
import kotlinx.coroutines.CoroutineScope

internal class UpdatePersonalDataTask(
    private val app: AppViewModel,
    private val birthDate: MutableState<String>,
    private val countryCode: MutableState<String>,
    private val controller: AppController,
    private val onDone: () -> Unit,
    private val errorState: MutableState<String>,
) {
    suspend fun launch(scope: CoroutineScope) {
        runCatching {
            // The state values are read once, when the request is built. Later edits do not change
            // a request that is already in flight.
            app.apiClient.api.updatePersonal(
                PersonalDataRequest(
                    birthDate.value,
                    countryCode.value,
                    app.language.code,
                ),
            ).requireData()
        }
            .onSuccess {
                controller.onProfileLoaded(it.withSafeCollections())
                // This runs only after the controller has received the updated profile.
                onDone()
            }
            .onFailure { errorState.value = it.userFacingMessage(app.language) }
    }
}
